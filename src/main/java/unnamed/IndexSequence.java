package unnamed;

import java.util.Iterator;

/**
 * An Iterable seen as a sequence (Kotlin's Iterable.asSequence); every iteration reads the
 * Iterable again.
 */
public final class IndexSequence implements ItemSequence {
    public final Iterable source;
    public final byte kind;

    /**
     * kind is the tag of the merged class; 0 wraps the Iterable as it is.
     */
    public IndexSequence(Iterable source, byte kind) {
        this.source = source;
        this.kind = kind;
    }

    @Override
    public Iterator iterator() {
        return source.iterator();
    }
}
