/*
 * Iterates the values of the wrapped map in insertion order, and yields an empty iterator while
 * the map is null.
 */
package unnamed;

import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;

public final class MapValues implements Iterable {
    public LinkedHashMap values;

    @Override
    public Iterator iterator() {
        LinkedHashMap map = this.values;
        return map == null ? Collections.emptyIterator() : map.values().iterator();
    }
}
