package unnamed;

import android.view.View;

/**
 * Click listener of an alert dialog's buttons (AlertController). A click dismisses the dialog
 * through the alert's message handler. The kind byte says which of the alert's listeners it is.
 */
public final class AlertButtonListener implements View.OnClickListener {
    public final AlertController alert;
    public final byte kind;

    public AlertButtonListener(AlertController alert, byte kind) {
        this.alert = alert;
        this.kind = kind;
    }

    @Override
    public void onClick(View view) {
        alert.handler.obtainMessage(1, alert.dialog).sendToTarget();
    }
}
