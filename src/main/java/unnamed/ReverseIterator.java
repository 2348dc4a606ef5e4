package unnamed;

import java.util.Iterator;
import java.util.ListIterator;

/**
 * Walks a list backwards through a list iterator that starts after its last element.
 */
public final class ReverseIterator implements Iterator {
    public final ListIterator cursor;

    public ReverseIterator(ListIterator cursor) {
        this.cursor = cursor;
    }

    @Override
    public boolean hasNext() {
        return cursor.hasPrevious();
    }

    @Override
    public Object next() {
        return cursor.previous();
    }

    @Override
    public void remove() {
        cursor.remove();
    }
}
