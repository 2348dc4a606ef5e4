package unnamed;

/**
 * Lifecycle: the current state of an owner, and the observers told when it moves.
 */
public abstract class AppLifecycle {
    public volatile LifecycleState currentState = LifecycleState.INITIALIZED;

    /** Adds an observer; it is brought up to the current state at once. */
    public abstract void addObserver(LifecycleObserver observer);

    public abstract void removeObserver(LifecycleObserver observer);
}
