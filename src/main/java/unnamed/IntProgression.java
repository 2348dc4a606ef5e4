package unnamed;

import java.util.Iterator;

/**
 * The ints first, first + step, ... up to last (Kotlin's IntProgression). last is stored as given,
 * so callers pass one that the steps reach.
 */
public class IntProgression implements Iterable {
    public final int first;
    public final int last;
    public final int step;

    public IntProgression(int first, int last, int step) {
        this.first = first;
        this.last = last;
        this.step = step;
    }

    public boolean isEmpty() {
        return step > 0 ? first > last : first < last;
    }

    @Override
    public Iterator iterator() {
        return new IndexRangeIterator(first, last, step);
    }
}
