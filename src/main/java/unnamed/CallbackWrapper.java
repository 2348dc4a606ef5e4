package unnamed;

import java.io.Serializable;
import java.util.AbstractSet;
import java.util.Collections;
import java.util.Iterator;

/**
 * The shared empty read-only set (Kotlin's EmptySet); it equals any other empty set.
 */
public final class CallbackWrapper extends AbstractSet implements Serializable {
    public static final CallbackWrapper EMPTY = new CallbackWrapper();

    private CallbackWrapper() {
    }

    @Override
    public int size() {
        return 0;
    }

    @Override
    public Iterator iterator() {
        return Collections.emptyIterator();
    }
}
