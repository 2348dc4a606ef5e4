package unnamed;

import java.util.HashMap;

/**
 * SimpleArrayMap: a small map from key to value.
 */
public final class CompactMap {
    public final HashMap map;

    public CompactMap(int capacity) {
        this.map = new HashMap(capacity);
    }

    public Object get(Object key) {
        return map.get(key);
    }

    public Object put(Object key, Object value) {
        return map.put(key, value);
    }
}
