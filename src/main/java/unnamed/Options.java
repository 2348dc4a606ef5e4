package unnamed;

/**
 * Jackson's LRUMap: a bounded cache whose entries live in a BucketMap.
 */
public final class Options {
    public final BucketMap cache;

    public Options(int initialEntries, int maxEntries) {
        this.cache = new BucketMap(initialEntries, maxEntries);
    }
}
