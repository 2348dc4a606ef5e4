package unnamed;

import android.os.Build;
import android.view.ContentInfo;
import android.view.View;

/**
 * ViewCompat.performReceiveContent: gives content to a view and returns what it did not take, or
 * null when it took everything.
 */
public abstract class sh0 {
    public static zh0 e(View view, zh0 payload) {
        if (Build.VERSION.SDK_INT >= 31 && payload.b instanceof ContentInfo) {
            ContentInfo remaining = view.performReceiveContent((ContentInfo) payload.b);
            return remaining == null ? null : new zh0(remaining, (byte) 22);
        }
        // Before API 31 no receiver is installed, so the content is left to the input connection.
        return payload;
    }
}
