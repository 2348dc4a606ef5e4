package unnamed;

/**
 * LegacySavedStateHandleController's observer: waits for the owner to start, then asks the registry
 * to recreate the saved-state handles after the next restart and stops watching.
 */
public final class TaggedObserver implements LifecycleObserver {
    public final byte kind;
    public final AppLifecycle lifecycle;
    public final DispatchHolder registry;

    public TaggedObserver(AppLifecycle lifecycle, DispatchHolder registry, byte kind) {
        this.kind = kind;
        this.lifecycle = lifecycle;
        this.registry = registry;
    }

    @Override
    public void onStateChanged(ValueProvider source, LifecycleEvent event) {
        if (event == LifecycleEvent.ON_START) {
            lifecycle.removeObserver(this);
            registry.enableRecreation();
        }
    }
}
