package unnamed;

/**
 * SavedStateViewModelFactory: makes models by their no-argument constructor, and holds the
 * lifecycle and registry their saved-state handles attach to.
 */
public final class StatefulFactory implements ModelFactory {
    public final AppLifecycle lifecycle;
    public final DispatchHolder registry;

    public StatefulFactory(AppLifecycle lifecycle, DispatchHolder registry) {
        this.lifecycle = lifecycle;
        this.registry = registry;
    }

    @Override
    public Model create(Class modelClass) {
        try {
            return (Model) modelClass.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException("Cannot create an instance of " + modelClass, e);
        }
    }
}
