package unnamed;

import java.util.List;

/**
 * Kotlin text helpers (blank/empty tests, prefix test, split, trailing-char trim) and the parent
 * of a slash-separated path.
 */
public final class StringSplitter {
    private StringSplitter() {
    }

    /** True for null or all-whitespace text. */
    public static boolean isBlank(CharSequence text) {
        return PathUtils.isBlank(text);
    }

    /** True for null or empty text. */
    public static boolean isEmpty(CharSequence text) {
        return text == null || text.length() == 0;
    }

    public static boolean containsChar(CharSequence text, char c) {
        return PathUtils.contains(text, c);
    }

    public static boolean startsWith(String text, String prefix, boolean ignoreCase) {
        return text.regionMatches(ignoreCase, 0, prefix, 0, prefix.length());
    }

    public static String stripTrailing(String text, char c) {
        return PathUtils.trimEnd(text, c);
    }

    /** The part before the last '/', or missing when there is none. */
    public static String parentPath(String path, String missing) {
        return PathUtils.normalizeDirectory(path, missing);
    }

    /** See PathUtils.split; the last argument is Kotlin's default-argument mask. */
    public static List<String> split(CharSequence text, char[] delimiters, int mask) {
        return PathUtils.split(text, delimiters, mask);
    }
}
