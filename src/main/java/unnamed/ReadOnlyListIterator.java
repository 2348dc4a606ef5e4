package unnamed;

import java.util.ListIterator;
import java.util.NoSuchElementException;

/**
 * Two-way iterator over a ReadOnlyList starting before position index (Kotlin's
 * AbstractList.ListIteratorImpl); add and set are not supported.
 */
public final class ReadOnlyListIterator extends ReadOnlyIterator implements ListIterator {
    public ReadOnlyListIterator(ReadOnlyList list, int index) {
        super(list, (byte) 0);
        int size = list.size();
        // index == size is allowed: the iterator then starts after the last element.
        if (index < 0 || index > size) {
            throw new IndexOutOfBoundsException("index: " + index + ", size: " + size);
        }
        this.index = index;
    }

    @Override
    public boolean hasPrevious() {
        return index > 0;
    }

    @Override
    public int nextIndex() {
        return index;
    }

    @Override
    public Object previous() {
        if (!hasPrevious()) {
            throw new NoSuchElementException();
        }
        return list.get(--index);
    }

    @Override
    public int previousIndex() {
        return index - 1;
    }

    @Override
    public void remove() {
        throw new UnsupportedOperationException("Operation is not supported for read-only collection");
    }

    @Override
    public void set(Object element) {
        throw new UnsupportedOperationException("Operation is not supported for read-only collection");
    }

    @Override
    public void add(Object element) {
        throw new UnsupportedOperationException("Operation is not supported for read-only collection");
    }
}
