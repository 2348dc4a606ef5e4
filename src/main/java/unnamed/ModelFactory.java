package unnamed;

/**
 * ViewModelProvider.Factory: makes models. A factory overrides the form it supports; the others
 * fall through to it.
 */
public interface ModelFactory {
    default Model create(Class modelClass) {
        throw new UnsupportedOperationException("Factory.create(String) is unsupported.  This Factory requires `CreationExtras` to be passed into `create` method.");
    }

    default Model createWithExtras(Class modelClass, ExtrasBase extras) {
        return create(modelClass);
    }

    default Model createFromType(TypeRef type, ExtrasBase extras) {
        return createWithExtras(type.jClass, extras);
    }
}
