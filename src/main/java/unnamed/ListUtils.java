package unnamed;

import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

/**
 * Kotlin list helpers: a fixed list of items, removing the items a predicate accepts, equality
 * and the index-overflow failure.
 */
public final class ListUtils {
    private ListUtils() {
    }

    @SafeVarargs
    public static <T> List<T> listOf(T... items) {
        return Arrays.asList(items);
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

    public static void throwIndexOverflow() {
        throw new ArithmeticException("Index overflow has happened.");
    }
}
