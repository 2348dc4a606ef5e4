package unnamed;

/**
 * StartupException: an initializer could not be found or run at app start.
 */
public final class StartupFailure extends RuntimeException {
    public StartupFailure(Throwable cause) {
        super(cause);
    }
}
