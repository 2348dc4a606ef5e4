/*
 * Adds every element of an Iterable to a collection and reports whether the collection changed.
 */
package unnamed;

import java.util.Collection;
import java.util.Iterator;

/**
 * Kotlin's MutableCollection.addAll(Iterable).
 */
public final class CollectionOps {
    private CollectionOps() {
    }

    /**
     * Adds every element to target; true when target changed.
     */
    public static boolean addAllTo(Iterable elements, Collection target) {
        // A Collection goes to addAll in one call; any other Iterable is walked one element at a
        // time.
        if (elements instanceof Collection) {
            return target.addAll((Collection) elements);
        }
        boolean changed = false;
        Iterator iterator = elements.iterator();
        while (iterator.hasNext()) {
            // A set that already holds every element leaves changed false.
            if (target.add(iterator.next())) {
                changed = true;
            }
        }
        return changed;
    }
}
