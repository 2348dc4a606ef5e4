package unnamed;

import android.text.TextPaint;

/**
 * DefaultGlyphChecker: asks a plain paint whether the system fonts can already draw an emoji.
 */
public final class GlyphChecker {
    /** One StringBuilder per thread for the text under test. */
    public static final ThreadLocal builderCache = new ThreadLocal();

    public final TextPaint paint = new TextPaint();

    public GlyphChecker() {
        paint.setTextSize(10);
    }
}
