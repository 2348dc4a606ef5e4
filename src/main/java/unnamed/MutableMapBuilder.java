package unnamed;

import java.util.AbstractMap;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Set;

/**
 * A map filled by put and then frozen by setting readOnly (Kotlin's MapBuilder); entries keep
 * their insertion order.
 */
public final class MutableMapBuilder extends AbstractMap {
    /** The shared frozen empty map that a finished empty builder is swapped for. */
    public static final MutableMapBuilder EMPTY = new MutableMapBuilder(0);

    static {
        EMPTY.readOnly = true;
    }

    public final LinkedHashMap entries;
    public boolean readOnly;
    public int size;

    public MutableMapBuilder(int initialCapacity) {
        this.entries = new LinkedHashMap(MapUtils.mapCapacity(initialCapacity));
    }

    /**
     * Fails once the builder has been made read-only.
     */
    public void checkIsMutable() {
        if (readOnly) {
            throw new UnsupportedOperationException();
        }
    }

    @Override
    public Object put(Object key, Object value) {
        checkIsMutable();
        Object previous = entries.put(key, value);
        size = entries.size();
        return previous;
    }

    @Override
    public Set entrySet() {
        return Collections.unmodifiableSet(entries.entrySet());
    }
}
