// Stand-in for AndroidX core's IconCompat (Google Maven only): an icon of one of several kinds,
// whose fields the project reads directly.
package androidx.core.graphics.drawable;

import android.content.res.ColorStateList;
import android.graphics.PorterDuff;
import android.net.Uri;

public class IconCompat {
    public static final PorterDuff.Mode DEFAULT_TINT_MODE = PorterDuff.Mode.SRC_IN;

    /** -1 a platform Icon, 1 a bitmap, 2 a resource, 3 data, 4 a URI, 5 an adaptive bitmap, 6 an adaptive bitmap's URI. */
    public int mType = -1;
    public Object mObj1;
    public String mString1;
    public int mInt1;
    public int mInt2;
    public ColorStateList mTintList;
    public PorterDuff.Mode mTintMode = DEFAULT_TINT_MODE;

    public Uri getUri() {
        if (mType != 4 && mType != 6) {
            throw new IllegalStateException("called getUri() on " + this);
        }
        return Uri.parse((String) mObj1);
    }

    public int getResId() {
        if (mType != 2) {
            throw new IllegalStateException("called getResId() on " + this);
        }
        return mInt1;
    }
}
