package unnamed;

/**
 * String building shortcuts used for error and diagnostic messages.
 */
public final class Texts {
    private Texts() {
    }

    /**
     * prefix, then value, then suffix, e.g. "startIndex: 9 > endIndex: 8".
     */
    public static String surround(int value, String prefix, String suffix) {
        return prefix + value + suffix;
    }

    /**
     * A builder holding the five parts in order, for the caller to extend.
     */
    public static StringBuilder concat(String first, String second, String third, String fourth, String fifth) {
        return new StringBuilder(first).append(second).append(third).append(fourth).append(fifth);
    }
}
