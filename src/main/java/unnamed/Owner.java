package unnamed;

/**
 * The fields of a resolvable future that its atomic helper swaps (value, listener state, head of
 * the waiter list), and the resolution context a resolver reads.
 */
public final class Owner {
    public volatile Object value;
    public volatile Object state;
    public volatile Node head;
    public AnnotationIntrospector context;
}
