package unnamed;

/**
 * Kotlin's String.replace(oldValue, newValue): every occurrence, matched case-sensitively.
 */
public final class StringOps {
    private StringOps() {
    }

    public static String replace(String text, String oldValue, String newValue) {
        return text.replace(oldValue, newValue);
    }
}
