package unnamed;

/**
 * Jackson's TypeBindings: the resolved types bound to a class's type parameters, in order.
 */
public final class TypeArguments {
    public final AnnotationMap[] types;

    public TypeArguments(AnnotationMap[] types) {
        this.types = types;
    }

    public AnnotationMap typeAt(int index) {
        return types[index];
    }
}
