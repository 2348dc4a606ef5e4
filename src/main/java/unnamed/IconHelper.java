package unnamed;

import android.graphics.drawable.Icon;
import android.net.Uri;

/**
 * IconCompat's API 30 call: an adaptive bitmap icon read from a content URI.
 */
public abstract class IconHelper {
    public static Icon createAdaptiveBitmapFromUri(Uri uri) {
        return Icon.createWithAdaptiveBitmapContentUri(uri);
    }
}
