package unnamed;

import android.os.Build;
import android.view.WindowInsets;

/**
 * WindowInsetsCompat: a window's insets, read by side and type through {@link #a}. {@link #b} is
 * the answer of a listener that has used them all up.
 */
public final class tj0 {
    public static final tj0 b = new tj0(Build.VERSION.SDK_INT >= 30 ? WindowInsets.CONSUMED : null);

    public final InsetsSides a;

    public tj0(WindowInsets insets) {
        this.a = new InsetsSides(insets);
    }

    /** The platform insets to hand back to the view system. */
    public WindowInsets toWindowInsets() {
        return a.insets;
    }
}
