package unnamed;

import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Kotlin text and sequence helpers (prefix, suffix and char tests, split, iterator to set) and
 * the parent part of a slash-separated path.
 */
public final class PathChecks {
    private PathChecks() {
    }

    public static boolean startsWith(String text, char c) {
        return text.length() > 0 && text.charAt(0) == c;
    }

    public static boolean startsWith(String text, String prefix, boolean ignoreCase) {
        return startsWithAt(text, prefix, 0, ignoreCase);
    }

    /** True when prefix occurs in text at index start. */
    public static boolean startsWithAt(String text, String prefix, int start, boolean ignoreCase) {
        return text.regionMatches(ignoreCase, start, prefix, 0, prefix.length());
    }

    public static boolean endsWith(String text, String suffix) {
        return text.endsWith(suffix);
    }

    public static boolean contains(CharSequence text, char c) {
        return PathUtils.contains(text, c);
    }

    /** The part before the last '/', or missing when there is none. */
    public static String parentOf(String path, String missing) {
        return PathUtils.normalizeDirectory(path, missing);
    }

    /** See PathUtils.split; the last argument is Kotlin's default-argument mask. */
    public static List<String> split(CharSequence text, char[] delimiters, int mask) {
        return PathUtils.split(text, delimiters, mask);
    }

    /** A one-pass view of the iterator. */
    public static <T> Iterable<T> asSequence(Iterator<T> iterator) {
        return () -> iterator;
    }

    /** The items in encounter order, without repeats. */
    public static <T> Set<T> toSet(Iterable<T> items) {
        LinkedHashSet<T> set = new LinkedHashSet<>();
        for (T item : items) {
            set.add(item);
        }
        return set;
    }
}
