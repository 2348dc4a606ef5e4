package unnamed;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Iterator of a FilteredSequence: it reads ahead to the next value that passes the test.
 */
public final class FilteredIterator implements Iterator {
    public final FilteredSequence filter;
    public final Iterator iterator;
    // -1: not looked ahead yet, 0: no more values, 1: nextItem holds the next value.
    public int nextState = -1;
    public Object nextItem;

    public FilteredIterator(FilteredSequence filter) {
        this.filter = filter;
        this.iterator = filter.sequence.iterator();
    }

    private void calcNext() {
        while (iterator.hasNext()) {
            Object item = iterator.next();
            if (filter.matches(item)) {
                nextItem = item;
                nextState = 1;
                return;
            }
        }
        nextState = 0;
    }

    @Override
    public boolean hasNext() {
        if (nextState == -1) {
            calcNext();
        }
        return nextState == 1;
    }

    @Override
    public Object next() {
        if (nextState == -1) {
            calcNext();
        }
        if (nextState == 0) {
            throw new NoSuchElementException();
        }
        Object result = nextItem;
        nextItem = null;
        nextState = -1;
        return result;
    }
}
