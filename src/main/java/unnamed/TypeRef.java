package unnamed;

/**
 * A class as a value (Kotlin's KClass), which tells whether a value is one of its instances.
 */
public final class TypeRef {
    public final Class jClass;

    public TypeRef(Class jClass) {
        this.jClass = jClass;
    }

    public boolean isInstance(Object value) {
        return jClass.isInstance(value);
    }
}
