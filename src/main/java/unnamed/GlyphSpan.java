package unnamed;

import android.graphics.Paint;
import android.text.style.ReplacementSpan;

/**
 * EmojiSpan: stands in for the text of one emoji and takes the emoji's size, scaled to the line's
 * font height.
 */
public abstract class GlyphSpan extends ReplacementSpan {
    public final GlyphMetadata metadata;
    public final Paint.FontMetricsInt lineMetrics = new Paint.FontMetricsInt();
    public int width;

    public GlyphSpan(GlyphMetadata metadata) {
        this.metadata = metadata;
    }

    @Override
    public int getSize(Paint paint, CharSequence text, int start, int end, Paint.FontMetricsInt fm) {
        paint.getFontMetricsInt(lineMetrics);
        int height = metadata.height();
        float scale = height == 0 ? 1.0F : Math.abs(lineMetrics.descent - lineMetrics.ascent) / (float) height;
        width = (int) (metadata.width() * scale);
        if (fm != null) {
            fm.ascent = lineMetrics.ascent;
            fm.descent = lineMetrics.descent;
            fm.top = lineMetrics.top;
            fm.bottom = lineMetrics.bottom;
        }
        return width;
    }
}
