package unnamed;

import java.io.Serializable;
import java.util.AbstractList;
import java.util.RandomAccess;

/**
 * The shared empty read-only list (Kotlin's EmptyList); it equals any other empty list.
 */
public final class EmptyLists extends AbstractList implements RandomAccess, Serializable {
    public static final EmptyLists LIST = new EmptyLists();

    private EmptyLists() {
    }

    @Override
    public int size() {
        return 0;
    }

    @Override
    public Object get(int index) {
        throw new IndexOutOfBoundsException("Empty list doesn't contain element at index " + index + '.');
    }
}
