/*
 * Read-only view of a range of another ReadOnlyList that copies nothing: indices are checked
 * against the view's own size and then shifted by offset into the source.
 */
package unnamed;

import java.util.List;
import java.util.RandomAccess;

public final class SubList extends ReadOnlyList implements RandomAccess {
    public final ReadOnlyList source;
    public final int offset;
    public final int size;

    public SubList(ReadOnlyList source, int from, int to) {
        super(0);
        this.source = source;
        this.offset = from;
        Check.checkBounds(from, to, source.size());
        this.size = to - from;
    }

    @Override
    public final int getSize() {
        return this.size;
    }

    @Override
    public final Object get(int index) {
        int currentSize = this.size;
        if (index < 0 || index >= currentSize) {
            throw new IndexOutOfBoundsException("index: " + index + ", size: " + currentSize);
        }
        return source.get(offset + index);
    }

    @Override
    public final List subList(int from, int to) {
        Check.checkBounds(from, to, size);
        // Offsets compose onto the same source, so nesting adds no layers: a view of 2..8 asked
        // for 1..3 reads source 3..5.
        return new SubList(source, offset + from, offset + to);
    }
}
