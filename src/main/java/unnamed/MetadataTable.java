package unnamed;

import java.nio.ByteBuffer;

/**
 * A table of the emoji font's flatbuffer metadata (the metadata list, or one item of it): where it
 * sits in the little-endian buffer, and where its vtable is.
 */
public final class MetadataTable {
    public Object data;
    public int position;
    public int vtableStart;
    public int vtableSize;

    /** Where field vtableOffset's value sits, relative to position; 0 when the field is absent. */
    public int fieldOffset(int vtableOffset) {
        if (vtableOffset >= vtableSize) {
            return 0;
        }
        return ((ByteBuffer) data).getShort(vtableStart + vtableOffset);
    }
}
