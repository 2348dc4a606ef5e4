package unnamed;

import java.lang.reflect.Constructor;

/**
 * Jackson's AnnotatedConstructor: a constructor with its merged annotations and one annotation
 * set per parameter; its type is the class it builds.
 */
public final class ConstructorMember extends Member {
    public final TypeResolver context;
    public final Constructor<?> handle;
    public final TaggedHolder annotations;
    public final TaggedHolder[] parameterAnnotations;

    public ConstructorMember(TypeResolver context, Constructor<?> handle, TaggedHolder annotations, TaggedHolder[] parameterAnnotations) {
        this.context = context;
        this.handle = handle;
        this.annotations = annotations;
        this.parameterAnnotations = parameterAnnotations;
    }

    @Override
    public Class getRawType() {
        return handle.getDeclaringClass();
    }

    @Override
    public AnnotationMap getType() {
        return context.resolve(handle.getDeclaringClass());
    }
}
