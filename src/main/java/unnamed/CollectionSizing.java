package unnamed;

import java.util.Collection;

/**
 * Kotlin's collectionSizeOrDefault: the size of a collection, used to presize the list that a
 * map over it fills.
 */
public final class CollectionSizing {
    private CollectionSizing() {
    }

    /**
     * The size when items is a Collection, otherwise 10.
     */
    public static int sizeOf(Iterable items) {
        return items instanceof Collection ? ((Collection) items).size() : 10;
    }
}
