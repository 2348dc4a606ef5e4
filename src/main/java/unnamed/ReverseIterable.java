package unnamed;

import java.util.Iterator;
import java.util.List;

/**
 * A list read from its last element to its first (Kotlin's asReversed view); nothing is copied.
 */
public final class ReverseIterable implements Iterable {
    public final List list;
    public final byte kind;

    /**
     * kind is the tag of the merged class; 1 is the reversed view.
     */
    public ReverseIterable(List list, byte kind) {
        this.list = list;
        this.kind = kind;
    }

    @Override
    public Iterator iterator() {
        return new ReverseIterator(list.listIterator(list.size()));
    }
}
