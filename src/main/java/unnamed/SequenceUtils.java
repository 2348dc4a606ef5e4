package unnamed;

import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Sequence functions of Kotlin's standard library (asSequence, joinToString, toSet).
 */
public final class SequenceUtils {
    private SequenceUtils() {
    }

    /**
     * The iterator's values as a sequence that can be iterated only once.
     */
    public static ItemSequence asSequence(Iterator iterator) {
        return new OnceSequence(() -> iterator);
    }

    /**
     * Each value passed through transform, joined by separator. The last argument is Kotlin's
     * default-argument mask: when bit 0 is set the separator is the default ", "; there is no
     * prefix, postfix or limit.
     */
    public static String joinToString(ItemSequence sequence, CharSequence separator, Function transform, int mask) {
        if ((mask & 1) != 0) {
            separator = ", ";
        }
        StringBuilder builder = new StringBuilder();
        Iterator iterator = sequence.iterator();
        int count = 0;
        while (iterator.hasNext()) {
            Object value = iterator.next();
            if (++count > 1) {
                builder.append(separator);
            }
            builder.append(transform != null ? transform.apply(value) : value);
        }
        return builder.toString();
    }

    /**
     * The distinct values in the order first met.
     */
    public static Set toSet(ItemSequence sequence) {
        LinkedHashSet set = new LinkedHashSet();
        Iterator iterator = sequence.iterator();
        while (iterator.hasNext()) {
            set.add(iterator.next());
        }
        return set;
    }
}
