package unnamed;

import android.content.Context;
import android.graphics.drawable.Drawable;

/**
 * Loads drawables by resource id through the shared TintManager, so they come tinted.
 */
public final class DrawableLoader {
    private DrawableLoader() {
    }

    public static Drawable load(Context context, int resId) {
        TintManager manager = TintManager.get();
        synchronized (manager) {
            return manager.resourceManager.getDrawable(context, resId, true);
        }
    }
}
