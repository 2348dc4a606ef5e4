package unnamed;

import android.content.Context;

/**
 * A context with a theme overlay on top of its base context's theme; themeResId is the overlay.
 */
public class ThemedContext extends android.view.ContextThemeWrapper {
    public final int themeResId;

    public ThemedContext(Context base, int themeResId) {
        super(base, themeResId);
        this.themeResId = themeResId;
    }
}
