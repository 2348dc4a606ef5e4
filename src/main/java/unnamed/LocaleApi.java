package unnamed;

import android.os.Build;

/**
 * LocaleListCompat's API level, read once.
 */
public abstract class LocaleApi {
    public static final int level = Build.VERSION.SDK_INT;
}
