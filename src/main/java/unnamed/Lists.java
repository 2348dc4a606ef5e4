package unnamed;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

/**
 * List functions of Kotlin's standard library (first, sortedWith).
 */
public final class Lists {
    private Lists() {
    }

    /**
     * The first element; fails on an empty list.
     */
    public static Object first(List list) {
        if (list.isEmpty()) {
            throw new NoSuchElementException("List is empty.");
        }
        return list.get(0);
    }

    /**
     * The first element in iteration order; fails when there is none.
     */
    public static Object firstElement(Iterable items) {
        if (items instanceof List) {
            return first((List) items);
        }
        Iterator iterator = items.iterator();
        if (!iterator.hasNext()) {
            throw new NoSuchElementException("Collection is empty.");
        }
        return iterator.next();
    }

    /**
     * A new list of the items sorted by comparator; equal items keep their order.
     */
    public static List sortedWith(Iterable items, Comparator comparator) {
        ArrayList list = new ArrayList();
        Iterator iterator = items.iterator();
        while (iterator.hasNext()) {
            list.add(iterator.next());
        }
        Collections.sort(list, comparator);
        return list;
    }
}
