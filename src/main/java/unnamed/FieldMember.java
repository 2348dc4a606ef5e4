package unnamed;

import java.lang.reflect.Method;

/**
 * Jackson's AnnotatedMethod: a method with its merged annotations, one annotation set per
 * parameter, and the context its types resolve in.
 */
public final class FieldMember extends Member {
    public final TypeResolver context;
    public final Method method;
    public final TaggedHolder annotations;
    public final TaggedHolder[] parameterAnnotations;

    public FieldMember(TypeResolver context, Method method, TaggedHolder annotations, TaggedHolder[] parameterAnnotations) {
        this.context = context;
        this.method = method;
        this.annotations = annotations;
        this.parameterAnnotations = parameterAnnotations;
    }

    public Class getRawParameterType(int index) {
        return method.getParameterTypes()[index];
    }

    @Override
    public Class getRawType() {
        return method.getReturnType();
    }

    @Override
    public AnnotationMap getType() {
        return context.resolve(method.getGenericReturnType());
    }
}
