package unnamed;

import java.util.Iterator;

/**
 * The values of another sequence that pass this sequence's test (Kotlin's FilteringSequence).
 */
public final class FilteredSequence implements ItemSequence {
    public final ItemSequence sequence;
    public final byte kind;

    /**
     * kind picks the test; 0 keeps the TransferException instances (filterIsInstance).
     */
    public FilteredSequence(ItemSequence sequence, byte kind) {
        this.sequence = sequence;
        this.kind = kind;
    }

    public boolean matches(Object item) {
        return item instanceof TransferException;
    }

    @Override
    public Iterator iterator() {
        return new FilteredIterator(this);
    }
}
