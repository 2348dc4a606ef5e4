package unnamed;

import android.app.Notification;
import android.util.Log;

/**
 * NotificationCompat's API 36 builder calls. Android 15 lacks them, so they are looked up at run
 * time and skipped where absent.
 */
public abstract class BuilderHelper {
    /** Asks for no promoted ongoing notification: the connection notice stays an ordinary one. */
    public static void applyApi36(Notification.Builder builder) {
        try {
            Notification.Builder.class.getMethod("setRequestPromotedOngoing", boolean.class).invoke(builder, false);
        } catch (ReflectiveOperationException e) {
            Log.w("NotificationCompat", "setRequestPromotedOngoing is not available", e);
        }
    }
}
