/*
 * Draws the span's glyph through its metadata, ignoring the text and the line's top and bottom.
 */
package unnamed;

import android.graphics.Canvas;
import android.graphics.Paint;

/**
 * TypefaceEmojiSpan: draws its emoji from the emoji typeface.
 */
public final class EmojiSpan extends GlyphSpan {
    public EmojiSpan(GlyphMetadata metadata) {
        super(metadata);
    }

    @Override
    public void draw(Canvas canvas, CharSequence text, int start, int end, float x, int top, int y, int bottom,
            Paint paint) {
        // The glyph is placed at the span's x and at the line's baseline y.
        metadata.draw(canvas, x, y, paint);
    }
}
