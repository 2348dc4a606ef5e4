package unnamed;

/**
 * A required argument was null: fails with NullPointerException and the given message.
 */
public final class Validation {
    private Validation() {
    }

    public static void fail(String message) {
        throw new NullPointerException(message);
    }
}
