package unnamed;

import java.util.Iterator;
import java.util.List;

/**
 * List helpers: removing the items a predicate accepts, and equality.
 */
public final class ListUtils {
    private ListUtils() {
    }

    /** Removes every item for which predicate returns true; true when any was removed. */
    public static boolean removeMatching(List items, Function predicate) {
        boolean removed = false;
        Iterator iterator = items.iterator();
        while (iterator.hasNext()) {
            if ((Boolean) predicate.apply(iterator.next())) {
                iterator.remove();
                removed = true;
            }
        }
        return removed;
    }

    public static boolean sameText(Object first, Object second) {
        return Check.areEqual(first, second);
    }
}
