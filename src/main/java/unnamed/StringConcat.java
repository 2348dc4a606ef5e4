package unnamed;

/**
 * Two-part string building shortcuts.
 */
public final class StringConcat {
    private StringConcat() {
    }

    public static String concat(String first, String second) {
        return first + second;
    }

    /**
     * prefix followed by the number, e.g. ".font12-34-" and 5 give ".font12-34-5".
     */
    public static String numbered(int number, String prefix) {
        return prefix + number;
    }
}
