package unnamed;

import java.io.IOException;
import java.io.UncheckedIOException;

/**
 * Raisers used by the library code (streams, font metadata, type definitions); they never
 * return.
 */
public final class Platform {
    private Platform() {
    }

    public static void fail(String message) {
        throw new IllegalStateException(message);
    }

    /** Unreadable input; the IOException rides unchecked so callers need not declare it. */
    public static void readError(String message) {
        throw new UncheckedIOException(new IOException(message));
    }

    public static void definitionError(String message) {
        throw new IllegalStateException(message);
    }

    public static void typeError(String prefix, String typeName, String suffix) {
        throw new IllegalStateException(prefix + typeName + suffix);
    }

    public static void reportFailure(String message) {
        throw new IllegalArgumentException(message);
    }
}
