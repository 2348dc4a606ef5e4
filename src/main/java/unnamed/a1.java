package unnamed;

import android.view.View;

/**
 * Click listener of an alert dialog's buttons (m2). A click dismisses the dialog through the
 * alert's message handler. The kind byte is the listener's kind in the class R8 merged it into.
 */
public final class a1 implements View.OnClickListener {
    public final m2 alert;
    public final byte kind;

    public a1(m2 alert, byte kind) {
        this.alert = alert;
        this.kind = kind;
    }

    @Override
    public void onClick(View view) {
        alert.v.obtainMessage(1, alert.b).sendToTarget();
    }
}
