package unnamed;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;

/**
 * Kotlin array helpers (join two byte arrays, copy a range, copy into another array, the
 * non-null items as a list, add all to a collection) and wiping key material.
 */
public final class ArrayUtils {
    private ArrayUtils() {
    }

    /** first followed by second, as a new array. */
    public static byte[] concat(byte[] first, byte[] second) {
        byte[] result = Arrays.copyOf(first, first.length + second.length);
        System.arraycopy(second, 0, result, first.length, second.length);
        return result;
    }

    /** A copy of bytes[from, to). */
    public static byte[] copyOfRange(byte[] bytes, int from, int to) {
        if (to > bytes.length) {
            throw new IndexOutOfBoundsException("toIndex (" + to + ") is greater than size (" + bytes.length + ").");
        }
        return Arrays.copyOfRange(bytes, from, to);
    }

    public static byte[] copyRange(byte[] bytes, int from, int to) {
        return copyOfRange(bytes, from, to);
    }

    /**
     * Copies source from startIndex to its end into destination at destinationOffset. The last
     * argument is Kotlin's default-argument mask; the end index always defaults to the size.
     */
    public static Object[] copyInto(Object[] source, Object[] destination, int destinationOffset, int startIndex, int mask) {
        System.arraycopy(source, startIndex, destination, destinationOffset, source.length - startIndex);
        return destination;
    }

    /** The non-null items, in order. */
    public static <T> ArrayList<T> listOf(T[] items) {
        ArrayList<T> list = new ArrayList<>(items.length);
        for (T item : items) {
            if (item != null) {
                list.add(item);
            }
        }
        return list;
    }

    public static <T> boolean addAllTo(T[] items, Collection<? super T> target) {
        return target.addAll(Arrays.asList(items));
    }

    /** Overwrites the key with zeros. */
    public static void wipe(byte[] key) {
        Arrays.fill(key, (byte) 0);
    }
}
