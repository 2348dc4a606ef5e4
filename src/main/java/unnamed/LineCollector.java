package unnamed;

import java.util.Iterator;

/**
 * A sequence whose values are those of another passed through transformer, one at a time as they
 * are read (Kotlin's TransformingSequence, the result of map).
 */
public final class LineCollector implements ItemSequence {
    public final ItemSequence sequence;
    public final Function transformer;
    public final byte kind;

    /**
     * kind is the tag of the merged class; 1 is the mapping sequence.
     */
    public LineCollector(ItemSequence sequence, Function transformer, byte kind) {
        this.sequence = sequence;
        this.transformer = transformer;
        this.kind = kind;
    }

    @Override
    public Iterator iterator() {
        return new MappingIterator(this);
    }
}
