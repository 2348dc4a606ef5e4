/*
 * Each constructor fills one of type or rawClass and leaves the other null. It also computes the
 * hash once, and hashCode returns that stored value. Equality needs the same typed flag first.
 * After that, raw-class keys compare their Class objects by identity, and type keys compare with
 * equals.
 */
package unnamed;

/**
 * Jackson's serializer cache key: a resolved type or a raw class, and whether the typed
 * (type-id writing) serializer is meant.
 */
public final class AnnotationKey {
    public final AnnotationMap type;
    public final Class rawClass;
    public final boolean typed;
    private final int hash;

    public AnnotationKey(AnnotationMap type, boolean typed) {
        this.type = type;
        this.rawClass = null;
        this.typed = typed;
        // For example, a type whose hash is 100 gives 98 when typed and 99 when not.
        this.hash = typed ? type.hashCode() - 2 : type.hashCode() - 1;
    }

    public AnnotationKey(Class rawClass, boolean typed) {
        this.type = null;
        this.rawClass = rawClass;
        this.typed = typed;
        // Hashes the class name; a typed key adds 1, so "Foo" typed and untyped differ by one.
        this.hash = typed ? rawClass.getName().hashCode() + 1 : rawClass.getName().hashCode();
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        if (!(o instanceof AnnotationKey)) {
            return false;
        }
        AnnotationKey other = (AnnotationKey) o;
        if (other.typed != typed) {
            return false;
        }
        // A type key never has rawClass set, so only raw-class keys take this identity branch.
        if (rawClass != null) {
            return other.rawClass == rawClass;
        }
        // When a type key is compared with a raw-class key, other.type is null and the result is
        // false.
        return other.type != null && type.equals(other.type);
    }

    @Override
    public int hashCode() {
        return hash;
    }
}
