package unnamed;

/**
 * A completion callback for a job's future: handle gets the result and the failure (one of them
 * null) and runs apply, letting its checked exceptions through.
 */
public interface EntryCallback extends ComputeStep {
    default void handle(Object result, Object error) {
        try {
            apply(result, error);
        } catch (Exception thrown) {
            throw EntryCallback.<RuntimeException>rethrow(thrown);
        }
    }

    // Rethrows checked exceptions without declaring them.
    @SuppressWarnings("unchecked")
    static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
