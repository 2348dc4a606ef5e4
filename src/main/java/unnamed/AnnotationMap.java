package unnamed;

import java.util.Arrays;
import java.util.Collection;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Jackson's JavaType: a resolved type, that is its raw class, the types bound to its type
 * parameters and its resolved superclass.
 */
public final class AnnotationMap {
    public final Class rawClass;
    private final TypeArguments bindings;
    private final AnnotationMap parent;

    public AnnotationMap(Class rawClass, TypeArguments bindings, AnnotationMap parent) {
        this.rawClass = rawClass;
        this.bindings = bindings;
        this.parent = parent;
    }

    public TypeArguments getBindings() {
        return bindings;
    }

    /**
     * The resolved superclass; null for Object, interfaces and primitives.
     */
    public AnnotationMap getParent() {
        return parent;
    }

    /**
     * Arrays, collections and maps.
     */
    public boolean isContainerType() {
        return rawClass.isArray() || Collection.class.isAssignableFrom(rawClass) || Map.class.isAssignableFrom(rawClass);
    }

    /**
     * Types that wrap one other value: Optional and AtomicReference.
     */
    public boolean isReferenceType() {
        return rawClass == Optional.class || AtomicReference.class.isAssignableFrom(rawClass);
    }

    public boolean isTypeOrSubTypeOf(Class cls) {
        return rawClass == cls || cls.isAssignableFrom(rawClass);
    }

    // Equal when the raw classes and the bound types are; the superclass follows from both.
    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        if (!(o instanceof AnnotationMap)) {
            return false;
        }
        AnnotationMap other = (AnnotationMap) o;
        return rawClass == other.rawClass && Arrays.equals(bindings.types, other.bindings.types);
    }

    @Override
    public int hashCode() {
        return rawClass.getName().hashCode() * 31 + Arrays.hashCode(bindings.types);
    }
}
