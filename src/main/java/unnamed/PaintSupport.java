package unnamed;

import android.os.Build;

/**
 * PaintCompat's API level, read once.
 */
public abstract class PaintSupport {
    public static final int level = Build.VERSION.SDK_INT;
}
