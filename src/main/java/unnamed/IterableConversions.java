package unnamed;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

/**
 * Kotlin's Iterable.toList: a new list of everything the iterable yields, read once.
 */
public final class IterableConversions {
    private IterableConversions() {
    }

    public static List toList(Iterable items) {
        if (items instanceof Collection) {
            return new ArrayList((Collection) items);
        }
        ArrayList list = new ArrayList();
        Iterator iterator = items.iterator();
        while (iterator.hasNext()) {
            list.add(iterator.next());
        }
        return list;
    }
}
