/*
 * Lazily maps each element of a LineCollector's sequence through its transformer, one element per
 * next call, and refuses removal.
 */
package unnamed;

import java.util.Iterator;

public final class MappingIterator implements Iterator<Object>, ReadOnlyMarker {
    public final LineCollector collector;
    public final Iterator iterator;

    public MappingIterator(LineCollector collector) {
        this.collector = collector;
        // The source iterator is taken once, here, so each instance makes one pass.
        this.iterator = collector.sequence.iterator();
    }

    public boolean hasNext() {
        return this.iterator.hasNext();
    }

    public Object next() {
        return this.collector.transformer.apply(this.iterator.next());
    }

    public void remove() {
        throw new UnsupportedOperationException("Operation is not supported for read-only collection");
    }
}
