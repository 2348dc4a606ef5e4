package unnamed;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * The sequence seed, next(seed), next(next(seed)) ... that ends at the first null (Kotlin's
 * GeneratorSequence, the result of generateSequence). It can be iterated only once usefully when
 * the seed function is not repeatable.
 */
public final class SequenceSource implements ItemSequence {
    public final StateListener getInitialValue;
    public final Function getNextValue;
    public final byte kind;

    /**
     * kind is the tag of the merged class; 0 is the generator.
     */
    public SequenceSource(StateListener getInitialValue, Function getNextValue, byte kind) {
        this.getInitialValue = getInitialValue;
        this.getNextValue = getNextValue;
        this.kind = kind;
    }

    @Override
    public Iterator iterator() {
        return new Iterator() {
            // -2: nothing computed yet, -1: next item not computed, 0: ended, 1: nextItem ready.
            private int nextState = -2;
            private Object nextItem;

            private void calcNext() {
                nextItem = nextState == -2 ? getInitialValue.invoke() : getNextValue.apply(nextItem);
                nextState = nextItem == null ? 0 : 1;
            }

            @Override
            public boolean hasNext() {
                if (nextState < 0) {
                    calcNext();
                }
                return nextState == 1;
            }

            @Override
            public Object next() {
                if (nextState < 0) {
                    calcNext();
                }
                if (nextState == 0) {
                    throw new NoSuchElementException();
                }
                Object result = nextItem;
                nextState = -1;
                return result;
            }
        };
    }
}
