package unnamed;

import android.content.res.ColorStateList;
import android.graphics.PorterDuff;

/**
 * A tint to apply: the list and the mode, each with a flag saying whether it is set.
 */
public final class TintInfo {
    /** The kind of the merged class this was built as; the tint code uses kind 0. */
    public final int kind;
    public ColorStateList tintList;
    public PorterDuff.Mode tintMode;
    public boolean hasTintList;
    public boolean hasTintMode;

    public TintInfo(int kind) {
        this.kind = kind;
    }
}
