package unnamed;

/**
 * An object id that a forward reference left unresolved, with the type it was meant for.
 */
public final class ValidationError {
    public final Object id;
    public final Class type;

    public ValidationError(Object id, Class type) {
        this.id = id;
        this.type = type;
    }

    @Override
    public String toString() {
        return "Object id [" + id + "] (for " + (type == null ? "unknown type" : type.getName()) + ")";
    }
}
