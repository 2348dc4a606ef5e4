package unnamed;

import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.lang.ref.WeakReference;

/**
 * Handles an alert dialog's button messages on the main thread; the dialog is held weakly so a
 * pending message does not keep it alive. Message 1 dismisses the dialog in obj; the button
 * codes (-1, -2, -3) call the click listener in obj.
 */
public final class WeakDialogHolder extends Handler {
    public WeakReference reference;

    public WeakDialogHolder() {
        super(Looper.getMainLooper());
    }

    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
            case DialogInterface.BUTTON_POSITIVE:
            case DialogInterface.BUTTON_NEGATIVE:
            case DialogInterface.BUTTON_NEUTRAL:
                ((DialogInterface.OnClickListener) msg.obj).onClick((DialogInterface) reference.get(), msg.what);
                break;
            case 1:
                ((DialogInterface) msg.obj).dismiss();
                break;
            default:
                break;
        }
    }
}
