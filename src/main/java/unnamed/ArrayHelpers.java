package unnamed;

import java.util.Collection;

/**
 * Adds an array's items to a collection, and wipes key material (as ArrayUtils does).
 */
public final class ArrayHelpers {
    private ArrayHelpers() {
    }

    public static <T> boolean addAll(T[] items, Collection<? super T> target) {
        return ArrayUtils.addAllTo(items, target);
    }

    public static void wipe(byte[] key) {
        ArrayUtils.wipe(key);
    }
}
