package unnamed;

import android.os.Build;
import android.view.ContentInfo;
import android.view.View;

/**
 * ViewCompat.performReceiveContent: gives content to a view and returns what it did not take, or
 * null when it took everything.
 */
public abstract class ViewCompat {
    public static ContentInfoCompat performReceiveContent(View view, ContentInfoCompat payload) {
        if (Build.VERSION.SDK_INT >= 31 && payload.impl instanceof ContentInfo) {
            ContentInfo remaining = view.performReceiveContent((ContentInfo) payload.impl);
            return remaining == null ? null : new ContentInfoCompat(remaining, (byte) 22);
        }
        // Before API 31 no receiver is installed, so the content is left to the input connection.
        return payload;
    }
}
