package unnamed;

/**
 * Lifecycle.Event: the steps an owner's lifecycle moves through.
 */
public enum LifecycleEvent {
    ON_CREATE,
    ON_START,
    ON_RESUME,
    ON_PAUSE,
    ON_STOP,
    ON_DESTROY
}
