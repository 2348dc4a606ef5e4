package unnamed;

import android.graphics.Typeface;

/**
 * A font request's outcome: result 0 and the typeface, or the failure code.
 */
public final class FontResult {
    public final Typeface typeface;
    public final int result;

    public FontResult(Typeface typeface, int result) {
        this.typeface = typeface;
        this.result = result;
    }
}
