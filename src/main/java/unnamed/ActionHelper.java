package unnamed;

import android.app.Notification;

/**
 * NotificationCompat's API 31 action calls.
 */
public abstract class ActionHelper {
    /** The action runs without unlocking the device first. */
    public static void setAuthenticationRequired(Notification.Action.Builder builder) {
        builder.setAuthenticationRequired(false);
    }
}
