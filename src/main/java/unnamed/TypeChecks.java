package unnamed;

/**
 * The check that a stored value is present.
 */
public abstract class TypeChecks {
    public static void verify(Object value) {
        if (value == null) {
            throw new NullPointerException("null value in store");
        }
    }
}
