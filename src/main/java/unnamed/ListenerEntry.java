package unnamed;

/**
 * A source of a mediator: the live data watched (owner) and the observer told of its changes.
 */
public final class ListenerEntry {
    public final ListenerOwner owner;
    public final Object observer;

    public ListenerEntry(ListenerOwner owner, Object observer) {
        this.owner = owner;
        this.observer = observer;
    }
}
