package unnamed;

/**
 * Raisers that never return: raise(code, message) throws the app's coded TransferException, the
 * others a plain IllegalStateException. An instance, tagged by kind, is the HTTP client's default
 * event-listener factory, which adds no listener.
 */
public final class Failures {
    public final byte kind;

    public Failures(byte kind) {
        this.kind = kind;
    }

    public static void raise(String code, String message) {
        throw new TransferException(code, message);
    }

    public static void fail() {
        throw new IllegalStateException();
    }

    public static void failWith(Object value, String prefix) {
        throw new IllegalStateException(prefix + value);
    }

    public static void illegalState() {
        throw new IllegalStateException();
    }
}
