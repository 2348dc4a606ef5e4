package unnamed;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;

/**
 * Loads drawables and their tints by resource id, and applies a TintInfo to a drawable.
 */
public final class TintDrawables {
    public TintDrawables() {
    }

    /**
     * Sets a colour filter for the drawable's state from the tint; without a tint list or mode
     * the filter is cleared. A missing mode is TintManager.DEFAULT_MODE.
     */
    public static void apply(Drawable drawable, TintInfo tint, int[] state) {
        if (!tint.hasTintList && !tint.hasTintMode) {
            drawable.clearColorFilter();
            return;
        }
        ColorStateList list = tint.hasTintList ? tint.tintList : null;
        PorterDuff.Mode mode = tint.hasTintMode ? tint.tintMode : TintManager.DEFAULT_MODE;
        if (list == null || mode == null) {
            drawable.setColorFilter(null);
            return;
        }
        // Transparent for a state the list does not cover.
        drawable.setColorFilter(new PorterDuffColorFilter(list.getColorForState(state, 0), mode));
    }

    /**
     * The tint list that this app registers for the drawable resId. It registers none, so there
     * is none to give and the result is null.
     */
    public ColorStateList getTintList(Context context, int resId) {
        return null;
    }

    /**
     * Loads the drawable and applies its registered tint, if any. With failIfNotKnown false a
     * missing resource gives null instead of throwing.
     */
    public Drawable getDrawable(Context context, int resId, boolean failIfNotKnown) {
        Drawable drawable;
        try {
            drawable = context.getDrawable(resId);
        } catch (RuntimeException e) {
            if (failIfNotKnown) {
                throw e;
            }
            return null;
        }
        ColorStateList tint = getTintList(context, resId);
        if (drawable != null && tint != null) {
            drawable = drawable.mutate();
            drawable.setTintList(tint);
        }
        return drawable;
    }
}
