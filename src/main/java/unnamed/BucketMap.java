/*
 * Holds key-to-node entries in a ConcurrentHashMap so get reads without the map's lock, while put,
 * remove and clear are synchronized and also keep a doubly linked list of nodes through their left
 * and right fields, running from oldest to newest write. A put appends its node at the newest end,
 * unlinking any node it replaced for the same key, then evicts from the oldest end until size is
 * within capacity. Reads never reorder the list, so eviction follows write order only.
 */
package unnamed;

import java.util.AbstractMap;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Jackson's bounded concurrent map behind its LRU cache. Lookups read data directly; writes are
 * serialized, and once more than capacity entries are held the oldest ones are dropped. Neither
 * keys nor values may be null.
 */
public final class BucketMap extends AbstractMap {
    /**
     * Count of changes made through any such map (puts, removals, clears).
     */
    public static int count;

    /**
     * Key to unnamed.Entry node.
     */
    public final ConcurrentHashMap data;
    public final int capacity;
    private unnamed.Entry oldest;
    private unnamed.Entry newest;

    public BucketMap(int initialCapacity, int capacity) {
        this.data = new ConcurrentHashMap(initialCapacity);
        this.capacity = capacity;
    }

    @Override
    public Object get(Object key) {
        unnamed.Entry node = (unnamed.Entry) data.get(key);
        return node == null ? null : node.value();
    }

    @Override
    public synchronized Object put(Object key, Object value) {
        if (key == null || value == null) {
            throw new NullPointerException();
        }
        unnamed.Entry node = new unnamed.Entry(key, value);
        unnamed.Entry previous = (unnamed.Entry) data.put(key, node);
        if (previous != null) {
            unlink(previous);
        }
        link(node);
        count++;
        // With capacity 2 holding a then b, putting c makes the size 3, so a, the oldest, leaves
        // both data and the list, leaving b and c; replacing an existing key keeps the size
        // unchanged and evicts nothing.
        while (data.size() > capacity) {
            unnamed.Entry eldest = oldest;
            data.remove(eldest.key);
            unlink(eldest);
        }
        return previous == null ? null : previous.value();
    }

    @Override
    public synchronized Object remove(Object key) {
        unnamed.Entry node = (unnamed.Entry) data.remove(key);
        if (node == null) {
            return null;
        }
        unlink(node);
        count++;
        return node.value();
    }

    @Override
    public synchronized void clear() {
        data.clear();
        oldest = null;
        newest = null;
        count++;
    }

    @Override
    public Set entrySet() {
        return new LinkedMapView(this, (byte) 0);
    }

    @Override
    public Set keySet() {
        return new LinkedMapView(this, (byte) 1);
    }

    private void link(unnamed.Entry node) {
        node.left = newest;
        node.right = null;
        if (newest == null) {
            oldest = node;
        } else {
            newest.right = node;
        }
        newest = node;
    }

    /**
     * Splices node out by joining its neighbours; a missing neighbour means node was an end, so
     * oldest or newest moves instead, and clearing its own links stops it holding on to the list.
     */
    private void unlink(unnamed.Entry node) {
        if (node.left == null) {
            oldest = node.right;
        } else {
            node.left.right = node.right;
        }
        if (node.right == null) {
            newest = node.left;
        } else {
            node.right.left = node.left;
        }
        node.left = null;
        node.right = null;
    }
}
