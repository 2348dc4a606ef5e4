package unnamed;

import android.content.res.ColorStateList;
import android.graphics.PorterDuff;

/** Tint support for the button drawable of a compound button. */
public interface CompoundButtonTint {
    /** Returns the tint applied to the button drawable. */
    public ColorStateList getSupportButtonTintList();
    /** Sets the tint applied to the button drawable. */
    public void setSupportButtonTintList(ColorStateList tint);
    /** Sets the blending mode used for the button drawable's tint. */
    public void setSupportButtonTintMode(PorterDuff.Mode tintPorterDuffMode);
}
