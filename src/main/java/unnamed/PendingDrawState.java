package unnamed;

/**
 * Whether an activity has reported itself fully drawn; ready is read and written under lock.
 */
public final class PendingDrawState {
    public final Object lock = new Object();
    public boolean ready;
}
