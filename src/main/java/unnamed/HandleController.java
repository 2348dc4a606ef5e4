package unnamed;

/**
 * SavedStateHandleController: ties a model's saved-state handle to a registry for as long as its
 * owner lives.
 */
public final class HandleController implements LifecycleObserver, AutoCloseable {
    public final String key;
    public final StateHandle handle;
    public boolean attached;

    public HandleController(String key, StateHandle handle) {
        this.key = key;
        this.handle = handle;
    }

    /** Registers the handle's values under key; a controller attaches once. */
    public void attachToLifecycle(DispatchHolder registry, AppLifecycle lifecycle) {
        if (attached) {
            throw new IllegalStateException("Already attached to lifecycleOwner");
        }
        attached = true;
        lifecycle.addObserver(this);
        registry.registerProvider(key, handle.values);
    }

    @Override
    public void onStateChanged(ValueProvider source, LifecycleEvent event) {
        if (event == LifecycleEvent.ON_DESTROY) {
            attached = false;
            source.provide().removeObserver(this);
        }
    }

    /** Nothing is held that needs closing: the registry lets go when the owner is destroyed. */
    @Override
    public void close() {
    }
}
