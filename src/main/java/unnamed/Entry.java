package unnamed;

/**
 * Node of BucketMap: a key, its value, and links to the next older (left) and next newer (right)
 * node.
 */
public final class Entry {
    public final Object key;
    private final Object value;
    public Entry left;
    public Entry right;

    public Entry(Object key, Object value) {
        this.key = key;
        this.value = value;
    }

    public Object value() {
        return value;
    }
}
