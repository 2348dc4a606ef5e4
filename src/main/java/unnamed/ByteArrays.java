package unnamed;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Kotlin collection and byte-array helpers: copies, joins, dropping leading items, list and set
 * conversions, joining items into text.
 */
public final class ByteArrays {
    private ByteArrays() {
    }

    /** first followed by second, as a new array. */
    public static byte[] concat(byte[] first, byte[] second) {
        return ArrayUtils.concat(first, second);
    }

    /** A copy of bytes[from, to). */
    public static byte[] copyRange(byte[] bytes, int from, int to) {
        return ArrayUtils.copyOfRange(bytes, from, to);
    }

    /** The items of first, then those of second, in a new list. */
    public static <T> ArrayList<T> plus(Collection<? extends T> first, Iterable<? extends T> second) {
        ArrayList<T> result = new ArrayList<>(first);
        for (T item : second) {
            result.add(item);
        }
        return result;
    }

    public static <T> ArrayList<T> mergeLists(Collection<? extends T> first, Iterable<? extends T> second) {
        return plus(first, second);
    }

    /** All items but the first count. */
    public static <T> List<T> drop(List<T> items, int count) {
        if (count < 0) {
            throw new IllegalArgumentException("Requested element count " + count + " is less than zero.");
        }
        return count >= items.size() ? new ArrayList<>() : new ArrayList<>(items.subList(count, items.size()));
    }

    public static <T> List<T> tail(List<T> items, int count) {
        return drop(items, count);
    }

    /** The items in a new list. */
    public static <T> List<T> toList(Collection<? extends T> items) {
        return new ArrayList<>(items);
    }

    public static <T> List<T> asList(Collection<? extends T> items) {
        return toList(items);
    }

    /** The items in encounter order, without repeats. */
    public static <T> Set<T> toSet(Iterable<? extends T> items) {
        LinkedHashSet<T> set = new LinkedHashSet<>();
        for (T item : items) {
            set.add(item);
        }
        return set;
    }

    public static byte[] toByteArray(Collection<Byte> bytes) {
        byte[] result = new byte[bytes.size()];
        int index = 0;
        for (Byte b : bytes) {
            result[index++] = b;
        }
        return result;
    }

    /**
     * Each item passed through transform, separated by separator. The last argument is Kotlin's
     * default-argument mask: no prefix, postfix or limit.
     */
    public static String join(Iterable items, CharSequence separator, Function transform, int mask) {
        StringBuilder builder = new StringBuilder();
        Iterator iterator = items.iterator();
        while (iterator.hasNext()) {
            builder.append(transform.apply(iterator.next()));
            if (iterator.hasNext()) {
                builder.append(separator);
            }
        }
        return builder.toString();
    }

    /** Appends the lines to builder, one per line. */
    public static StringBuilder joinTo$default(Iterable lines, StringBuilder builder) {
        Iterator iterator = lines.iterator();
        while (iterator.hasNext()) {
            builder.append(iterator.next());
            if (iterator.hasNext()) {
                builder.append('\n');
            }
        }
        return builder;
    }
}
