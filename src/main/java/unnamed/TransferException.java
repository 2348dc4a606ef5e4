package unnamed;

/**
 * The app's coded failure: a stable code for the front end and a user-facing message. Unchecked,
 * so it passes through callbacks (JSch's UserInfo, lambdas) that declare nothing.
 */
public final class TransferException extends RuntimeException {
    public final String code;

    public TransferException(String code, String message) {
        super(message);
        this.code = code;
    }
}
