package unnamed;

/**
 * Lifecycle.State: where an owner's lifecycle stands, in order, so states compare.
 */
public enum LifecycleState {
    DESTROYED,
    INITIALIZED,
    CREATED,
    STARTED,
    RESUMED
}
