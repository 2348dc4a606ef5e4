package unnamed;

/**
 * LifecycleEventObserver: told of each lifecycle event of the owner it watches.
 */
public interface LifecycleObserver {
    void onStateChanged(ValueProvider source, LifecycleEvent event);
}
