package unnamed;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/**
 * String and remote-path helpers: Kotlin's text functions (trim, split, contains, removePrefix
 * ...) and the app's path pieces (base name, parent, path relative to a root, length cap).
 */
public final class PathUtils {
    private static final Pattern CONTROL_CHARS = Pattern.compile("[\\x00-\\x1f\\x7f]");

    private PathUtils() {
    }

    /** The last path segment: everything after the last '/', or the whole path. */
    public static String baseName(String path) {
        return path.substring(path.lastIndexOf('/') + 1);
    }

    /** The part before the last '/', or missing when there is no '/'. */
    public static String normalizeDirectory(String path, String missing) {
        int index = path.lastIndexOf('/');
        return index == -1 ? missing : path.substring(0, index);
    }

    /** Key of an entry's parent folder: the relative path before its last '/'. */
    public static String pathKey(String relative, String missing) {
        return normalizeDirectory(relative, missing);
    }

    /** path with the root prefix removed, e.g. "/a/b/c" under "/a" gives "/b/c". */
    public static String relativePath(String path, String root) {
        return removePrefix(path, root);
    }

    /** Same as removePrefix. */
    public static String join(String path, String prefix) {
        return removePrefix(path, prefix);
    }

    public static String removePrefix(String text, String prefix) {
        return text.startsWith(prefix) ? text.substring(prefix.length()) : text;
    }

    public static String removeSuffix(String text, String suffix) {
        return text.endsWith(suffix) ? text.substring(0, text.length() - suffix.length()) : text;
    }

    /** The first limit characters of text (all of it when shorter). */
    public static String truncate(int limit, String text) {
        return text.length() <= limit ? text : text.substring(0, limit);
    }

    /** True when text holds a C0 control character or DEL. */
    public static boolean hasControlChars(String text) {
        return CONTROL_CHARS.matcher(text).find();
    }

    public static boolean isBlank(CharSequence text) {
        if (text == null) {
            return true;
        }
        for (int i = 0; i < text.length(); i++) {
            if (!isWhitespace(text.charAt(i))) {
                return false;
            }
        }
        return true;
    }

    public static CharSequence trim(CharSequence text) {
        int start = 0;
        int end = text.length();
        while (start < end && isWhitespace(text.charAt(start))) {
            start++;
        }
        while (end > start && isWhitespace(text.charAt(end - 1))) {
            end--;
        }
        return text.subSequence(start, end);
    }

    /** Same as trim. */
    public static CharSequence normalize(CharSequence text) {
        return trim(text);
    }

    public static String trimEnd(String text, char c) {
        int end = text.length();
        while (end > 0 && text.charAt(end - 1) == c) {
            end--;
        }
        return text.substring(0, end);
    }

    public static boolean contains(CharSequence text, char c) {
        return indexOf(text, c, 0, 0) != -1;
    }

    public static boolean containsChar(CharSequence text, char c) {
        return contains(text, c);
    }

    public static boolean hasChar(CharSequence text, char c) {
        return contains(text, c);
    }

    public static boolean contains(CharSequence text, String part, boolean ignoreCase) {
        String haystack = text.toString();
        if (ignoreCase) {
            return haystack.toLowerCase(java.util.Locale.ROOT).contains(part.toLowerCase(java.util.Locale.ROOT));
        }
        return haystack.contains(part);
    }

    /** Index of c at or after start, or -1. The last argument is Kotlin's default-argument mask. */
    public static int indexOf(CharSequence text, char c, int start, int mask) {
        return text.toString().indexOf(c, Math.max(start, 0));
    }

    /** Index of c at or before start, or -1. The last argument is Kotlin's default-argument mask. */
    public static int lastIndexOf(CharSequence text, char c, int start, int mask) {
        return text.toString().lastIndexOf(c, start);
    }

    /**
     * Splits at any of the delimiters, keeping empty parts. The last argument is Kotlin's
     * default-argument mask: case is matched exactly and the number of parts is not limited.
     */
    public static List<String> split(CharSequence text, char[] delimiters, int mask) {
        ArrayList<String> parts = new ArrayList<>();
        int start = 0;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            for (char delimiter : delimiters) {
                if (c == delimiter) {
                    parts.add(text.subSequence(start, i).toString());
                    start = i + 1;
                    break;
                }
            }
        }
        parts.add(text.subSequence(start, text.length()).toString());
        return parts;
    }

    /** Lines split at "\r\n", "\n" or "\r". */
    public static List<String> splitLines(CharSequence text) {
        ArrayList<String> lines = new ArrayList<>();
        int start = 0;
        int i = 0;
        while (i < text.length()) {
            char c = text.charAt(i);
            if (c == '\n' || c == '\r') {
                lines.add(text.subSequence(start, i).toString());
                i += c == '\r' && i + 1 < text.length() && text.charAt(i + 1) == '\n' ? 2 : 1;
                start = i;
            } else {
                i++;
            }
        }
        lines.add(text.subSequence(start, text.length()).toString());
        return lines;
    }

    private static boolean isWhitespace(char c) {
        return Character.isWhitespace(c) || Character.isSpaceChar(c);
    }
}
