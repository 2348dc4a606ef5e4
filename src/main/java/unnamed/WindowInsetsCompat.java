package unnamed;

import android.os.Build;
import android.view.WindowInsets;

/**
 * WindowInsetsCompat: a window's insets, read by side and type through {@link #sides}. {@link #CONSUMED} is
 * the answer of a listener that has used them all up.
 */
public final class WindowInsetsCompat {
    public static final WindowInsetsCompat CONSUMED = new WindowInsetsCompat(Build.VERSION.SDK_INT >= 30 ? WindowInsets.CONSUMED : null);

    public final InsetsSides sides;

    public WindowInsetsCompat(WindowInsets insets) {
        this.sides = new InsetsSides(insets);
    }

    /** The platform insets to hand back to the view system. */
    public WindowInsets toWindowInsets() {
        return sides.insets;
    }
}
