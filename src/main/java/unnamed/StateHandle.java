package unnamed;

/**
 * SavedStateHandle: the key-value state a model keeps across process death.
 */
public final class StateHandle {
    public StateValues values;
}
