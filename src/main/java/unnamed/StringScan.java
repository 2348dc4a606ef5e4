package unnamed;

/**
 * Kotlin's CharSequence.indexOfAny(chars, startIndex, ignoreCase).
 */
public final class StringScan {
    private StringScan() {
    }

    /**
     * The first index at or after startIndex whose character is one of chars, or -1.
     */
    public static int indexOfAny(CharSequence text, char[] chars, int startIndex, boolean ignoreCase) {
        for (int index = Math.max(startIndex, 0); index < text.length(); index++) {
            char c = text.charAt(index);
            for (char candidate : chars) {
                if (candidate == c || (ignoreCase
                        && (Character.toUpperCase(candidate) == Character.toUpperCase(c)
                        || Character.toLowerCase(candidate) == Character.toLowerCase(c)))) {
                    return index;
                }
            }
        }
        return -1;
    }
}
