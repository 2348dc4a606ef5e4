package unnamed;

/**
 * Precondition raisers (Kotlin's require/check failures); they never return.
 */
public final class Checks {
    private Checks() {
    }

    public static void failArgument(String message) {
        throw new IllegalArgumentException(message);
    }

    public static void failState(String message) {
        throw new IllegalStateException(message);
    }
}
