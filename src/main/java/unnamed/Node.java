package unnamed;

/**
 * A waiting thread in a future's list of waiters (AndroidX concurrent futures): the thread to
 * wake and the next waiter.
 */
public final class Node {
    public volatile Thread thread;
    public volatile Node next;
}
