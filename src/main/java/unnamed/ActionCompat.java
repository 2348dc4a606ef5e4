package unnamed;

import android.app.PendingIntent;
import android.os.Bundle;

import androidx.core.graphics.drawable.IconCompat;

/**
 * NotificationCompat.Action: the notification's one button, which disconnects every session by
 * sending its intent. It has no icon; the title is what the user reads.
 */
public final class ActionCompat {
    public final IconCompat icon;
    public final CharSequence title;
    public final PendingIntent actionIntent;
    public final Bundle extras;
    public final boolean showsUserInterface;

    public ActionCompat(PendingIntent actionIntent) {
        this.icon = null;
        this.title = "\u65ad\u5f00\u8fde\u63a5";
        this.actionIntent = actionIntent;
        this.extras = new Bundle();
        this.showsUserInterface = true;
    }
}
