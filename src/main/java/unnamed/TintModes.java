package unnamed;

import android.graphics.PorterDuff;

/**
 * Reads the tint mode attribute (android:tintMode and its kind) into a PorterDuff mode.
 */
public final class TintModes {
    private TintModes() {
    }

    /**
     * Maps the attribute's enum value to its mode; any other value gives defaultMode.
     */
    public static PorterDuff.Mode fromInt(int value, PorterDuff.Mode defaultMode) {
        switch (value) {
            case 3:
                return PorterDuff.Mode.SRC_OVER;
            case 5:
                return PorterDuff.Mode.SRC_IN;
            case 9:
                return PorterDuff.Mode.SRC_ATOP;
            case 14:
                return PorterDuff.Mode.MULTIPLY;
            case 15:
                return PorterDuff.Mode.SCREEN;
            case 16:
                return PorterDuff.Mode.ADD;
            default:
                return defaultMode;
        }
    }
}
