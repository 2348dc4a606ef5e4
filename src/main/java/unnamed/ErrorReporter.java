package unnamed;

import java.util.NoSuchElementException;

/**
 * Raisers that never return. The app's report/fail/error/raise(code, message) throw the coded
 * TransferException; the others throw the plain exception their names say (library checks).
 */
public final class ErrorReporter {
    private ErrorReporter() {
    }

    public static void report(String code, String message) {
        throw new TransferException(code, message);
    }

    public static void fail(String code, String message) {
        throw new TransferException(code, message);
    }

    public static void error(String code, String message) {
        throw new TransferException(code, message);
    }

    public static void raise(String code, String message) {
        throw new TransferException(code, message);
    }

    /** A failure inside a callback, kept as the cause. */
    public static void report(String message, Throwable cause) {
        throw new RuntimeException(message, cause);
    }

    /** An active listener was found where none may be. */
    public static void signal() {
        throw new IllegalStateException("Active listener found");
    }

    public static void reportExhausted() {
        throw new NoSuchElementException();
    }

    public static void noSuchElement() {
        throw new NoSuchElementException("Collection is empty.");
    }

    public static void negativeSize() {
        throw new IllegalArgumentException("Size must be non-negative.");
    }

    public static void instantiationFailed(Exception cause, Class type, String prefix) {
        throw new RuntimeException(prefix + type, cause);
    }

    public static void reportUnexpected() {
        throw new IllegalStateException("Unexpected existing entry.");
    }

    public static void unexpectedInstance() {
        throw new IllegalStateException("Unexpected instance.");
    }

    public static void failWithState(Object state, String prefix) {
        throw new IllegalStateException(prefix + state);
    }

    public static void parseError(String message, Exception cause) {
        throw new RuntimeException(message, cause);
    }
}
