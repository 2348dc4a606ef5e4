package unnamed;

import android.graphics.drawable.Drawable;
import android.graphics.drawable.DrawableWrapper;

import java.util.ArrayList;

/**
 * Wraps a drawable whose tint is animated: while an animation runs the drawable shows one fixed
 * colour per target, and at its end the full tint list is applied again.
 */
public class TintedDrawable extends DrawableWrapper {
    public final ArrayList<TintTarget> tintTargets = new ArrayList<>();

    public TintedDrawable(Drawable drawable) {
        super(drawable);
    }
}
