package unnamed;

import java.util.Arrays;
import java.util.List;

/**
 * List functions of Kotlin's standard library (listOf, asList) and the index-overflow error of
 * its indexed loops.
 */
public final class ListUtil {
    private ListUtil() {
    }

    /**
     * A read-only list of the items; the shared empty list when there are none.
     */
    @SafeVarargs
    public static <T> List<T> listOf(T... items) {
        return items.length > 0 ? Arrays.asList(items) : EmptyLists.LIST;
    }

    /**
     * A fixed-size list view of the array; writes go through to it.
     */
    public static <T> List<T> asList(T[] items) {
        return Arrays.asList(items);
    }

    public static void throwIndexOverflow() {
        throw new ArithmeticException("Index overflow has happened.");
    }
}
