package unnamed;

import java.io.IOException;

/**
 * Raisers for library argument checks that need more than a plain message; they never return.
 */
public final class ArgumentChecks {
    private ArgumentChecks() {
    }

    /**
     * Fails with "first second third fourth" joined, e.g. "endIndex > string.length: 9 > 8".
     */
    public static void failRange(String first, int second, String third, int fourth) {
        throw new IllegalArgumentException(first + second + third + fourth);
    }

    /**
     * Fails with an IOException, which the callers do not declare (a value read from the
     * network is not one the protocol knows).
     */
    public static void invalidValue(String message) {
        throw ArgumentChecks.<RuntimeException>sneakyThrow(new IOException(message));
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> T sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
