package unnamed;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Iterator over the ints of an IntProgression (Kotlin's IntProgressionIterator). Callers loop on
 * the hasNext field and take values with nextInt.
 */
public final class IndexRangeIterator implements Iterator {
    public final int step;
    public final int finalElement;
    public boolean hasNext;
    public int next;

    public IndexRangeIterator(int first, int last, int step) {
        this.step = step;
        this.finalElement = last;
        this.hasNext = step > 0 ? first <= last : first >= last;
        this.next = hasNext ? first : last;
    }

    @Override
    public boolean hasNext() {
        return hasNext;
    }

    @Override
    public Object next() {
        return nextInt();
    }

    public int nextInt() {
        int value = next;
        if (value == finalElement) {
            if (!hasNext) {
                throw new NoSuchElementException();
            }
            hasNext = false;
        } else {
            next += step;
        }
        return value;
    }
}
