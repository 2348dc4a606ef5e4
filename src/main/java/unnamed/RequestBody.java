package unnamed;

/**
 * okhttp's RequestBody: the base of request bodies. flags is the state of its companion, which
 * callers only touch; it is always 0.
 */
public abstract class RequestBody {
    public static int flags;
}
