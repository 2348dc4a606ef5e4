package unnamed;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Forward iterator over a ReadOnlyList by index (Kotlin's AbstractList.IteratorImpl). remove is
 * not supported.
 */
public class ReadOnlyIterator implements Iterator {
    public final ReadOnlyList list;
    public int index;

    /**
     * kind is the tag of the merged class; only the plain iterator (0) is used.
     */
    public ReadOnlyIterator(ReadOnlyList list, byte kind) {
        this.list = list;
    }

    @Override
    public boolean hasNext() {
        return index < list.size();
    }

    @Override
    public Object next() {
        if (!hasNext()) {
            throw new NoSuchElementException();
        }
        return list.get(index++);
    }
}
