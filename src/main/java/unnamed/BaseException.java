package unnamed;

/**
 * Jackson's mapping-problem exception base (unchecked here). baseMessage is the message as
 * given, before a subclass adds to it.
 */
public class BaseException extends RuntimeException {
    public BaseException(String message, Throwable cause) {
        super(message, cause);
    }

    public String baseMessage() {
        return super.getMessage();
    }
}
