package unnamed;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.NoSuchElementException;

/**
 * Map functions of Kotlin's standard library (mapCapacity, toMap, getValue).
 */
public final class MapUtils {
    private MapUtils() {
    }

    /**
     * A hash-map capacity that holds expectedSize entries without rehashing at load factor 0.75,
     * e.g. 7 gives 10.
     */
    public static int mapCapacity(int expectedSize) {
        if (expectedSize < 0) {
            return expectedSize;
        }
        if (expectedSize < 3) {
            return expectedSize + 1;
        }
        if (expectedSize < 1 << 30) {
            return (int) (expectedSize / 0.75f + 1.0f);
        }
        return Integer.MAX_VALUE;
    }

    /**
     * A map of the pairs' first to second; a later pair with the same key wins.
     */
    public static Map toMap(Iterable pairs) {
        LinkedHashMap map = new LinkedHashMap(mapCapacity(CollectionSizing.sizeOf(pairs)));
        Iterator iterator = pairs.iterator();
        while (iterator.hasNext()) {
            KeyValuePair pair = (KeyValuePair) iterator.next();
            map.put(pair.first, pair.second);
        }
        return map;
    }

    /**
     * The value for key; fails when the map has no such key.
     */
    public static Object getValue(Map map, Object key) {
        Object value = map.get(key);
        if (value == null && !map.containsKey(key)) {
            throw new NoSuchElementException("Key " + key + " is missing in the map.");
        }
        return value;
    }
}
