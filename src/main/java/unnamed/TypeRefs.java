package unnamed;

/**
 * Kotlin's KClass.java: the Java class behind a class value.
 */
public final class TypeRefs {
    private TypeRefs() {
    }

    public static Class toClass(TypeRef type) {
        return type.jClass;
    }
}
