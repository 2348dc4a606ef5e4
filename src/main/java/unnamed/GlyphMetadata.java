package unnamed;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;

import java.nio.ByteBuffer;

/**
 * TypefaceEmojiRasterizer: one emoji of the loaded metadata, drawn from the emoji typeface. flags
 * caches what is known of it: bit 1 the paint lacks the glyph, bit 2 the paint has it, bit 4 it is
 * shown as text, not as an emoji.
 */
public final class GlyphMetadata {
    public final CallDispatcher repo;
    public final int index;
    public int flags;

    public GlyphMetadata(CallDispatcher repo, int index) {
        this.repo = repo;
        this.index = index;
    }

    /** The metadata item of this emoji: element index of the list's vector field 6. */
    public MetadataTable table() {
        MetadataTable list = (MetadataTable) repo.executor;
        ByteBuffer data = (ByteBuffer) list.data;
        MetadataTable item = new MetadataTable();
        item.data = data;
        int offset = list.fieldOffset(6);
        if (offset != 0) {
            int vector = offset + list.position;
            vector += data.getInt(vector);
            int element = vector + 4 + index * 4;
            item.position = element + data.getInt(element);
            item.vtableStart = item.position - data.getInt(item.position);
            item.vtableSize = data.getShort(item.vtableStart);
        }
        return item;
    }

    public int width() {
        return shortField(12);
    }

    public int height() {
        return shortField(14);
    }

    /** Draws the emoji's code point from the repository's typeface, the paint's own restored after. */
    public void draw(Canvas canvas, float x, float y, Paint paint) {
        Typeface previous = paint.getTypeface();
        paint.setTypeface((Typeface) repo.queue);
        canvas.drawText((char[]) repo.buffer, index * 2, 2, x, y, paint);
        paint.setTypeface(previous);
    }

    private int shortField(int vtableOffset) {
        MetadataTable item = table();
        int offset = item.fieldOffset(vtableOffset);
        return offset == 0 ? 0 : ((ByteBuffer) item.data).getShort(offset + item.position);
    }
}
