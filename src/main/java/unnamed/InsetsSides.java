package unnamed;

import android.graphics.Insets;
import android.os.Build;
import android.view.WindowInsets;

/**
 * The insets of a window by type. Type masks use the compat bits: 1 status bars, 2 navigation bars,
 * 4 caption bar, 8 IME, 16 system gestures, 32 mandatory system gestures, 64 tappable element, 128
 * display cutout, 512 system overlays (so 647 is the system bars with the cutout).
 */
public final class InsetsSides {
    public final WindowInsets insets;

    public InsetsSides(WindowInsets insets) {
        this.insets = insets;
    }

    /** The union of the insets of every type in mask; all zero when there are none. */
    public InsetSide getInsets(int mask) {
        if (insets == null) {
            return new InsetSide(0, 0, 0, 0);
        }
        if (Build.VERSION.SDK_INT >= 30) {
            Insets sides = insets.getInsets(platformTypes(mask));
            return new InsetSide(sides.left, sides.top, sides.right, sides.bottom);
        }
        // Before API 30 only the system window insets are known; the IME shows in their bottom.
        if ((mask & ~8) != 0) {
            return new InsetSide(insets.getSystemWindowInsetLeft(), insets.getSystemWindowInsetTop(),
                    insets.getSystemWindowInsetRight(), insets.getSystemWindowInsetBottom());
        }
        return new InsetSide(0, 0, 0, 0);
    }

    private static int platformTypes(int mask) {
        int types = 0;
        for (int bit = 1; bit <= 512; bit <<= 1) {
            if ((mask & bit) == 0) {
                continue;
            }
            switch (bit) {
                case 1: types |= WindowInsets.Type.statusBars(); break;
                case 2: types |= WindowInsets.Type.navigationBars(); break;
                case 4: types |= WindowInsets.Type.captionBar(); break;
                case 8: types |= WindowInsets.Type.ime(); break;
                case 16: types |= WindowInsets.Type.systemGestures(); break;
                case 32: types |= WindowInsets.Type.mandatorySystemGestures(); break;
                case 64: types |= WindowInsets.Type.tappableElement(); break;
                case 128: types |= WindowInsets.Type.displayCutout(); break;
                case 512:
                    if (Build.VERSION.SDK_INT >= 34) {
                        types |= WindowInsets.Type.systemOverlays();
                    }
                    break;
                default: break;
            }
        }
        return types;
    }
}
