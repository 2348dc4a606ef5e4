package unnamed;

/**
 * Raiser for a required argument that is null (androidx Preconditions.checkNotNull); it never
 * returns.
 */
public final class Preconditions {
    private Preconditions() {
    }

    public static void reportNull(String message) {
        throw new NullPointerException(message);
    }
}
