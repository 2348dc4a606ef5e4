/*
 * Static helpers that each throw at once: checkNotNull, checkState and error raise
 * IllegalStateException, and both fail overloads raise IllegalArgumentException.
 */
package unnamed;

/**
 * Precondition raisers (library checks); they never return.
 */
public final class Require {
    private Require() {
    }

    public static void checkNotNull(String message) {
        throw new IllegalStateException(message);
    }

    public static void checkState(String message) {
        throw new IllegalStateException(message);
    }

    public static void error(String message) {
        throw new IllegalStateException(message);
    }

    public static void fail(String message) {
        throw new IllegalArgumentException(message);
    }

    /**
     * The message is prefix followed by value's string form: a prefix of "bad: " and 7 give "bad:
     * 7".
     */
    public static void fail(Object value, String prefix) {
        throw new IllegalArgumentException(prefix + value);
    }
}
