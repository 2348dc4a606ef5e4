package unnamed;

import java.io.Serializable;

/**
 * The failed outcome of a block run as a Result (Kotlin's Result.Failure): it holds the thrown
 * error in place of a value, and callers test for it with instanceof.
 */
public final class FailureResult implements Serializable {
    public final Throwable error;

    public FailureResult(Throwable error) {
        this.error = error;
    }
}
