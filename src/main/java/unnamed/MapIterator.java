/*
 * Iterates a BucketMap's backing data as entries, values or keys, chosen once by the mode byte.
 * Each call goes to a delegate iterator over that data. current keeps the last item returned, so
 * remove can delete it through BucketMap.remove instead of through the delegate. Each remove
 * therefore needs a preceding next.
 */
package unnamed;

import java.util.AbstractMap;
import java.util.Iterator;

/**
 * Mode 0 yields map entries, mode 1 values and mode 2 keys. Modes 0 and 1 walk the backing values,
 * which hold Entry objects.
 */
public final class MapIterator implements Iterator {
    public final byte mode;
    public final BucketMap map;
    public final Iterator delegate;
    public Object current;

    public MapIterator(BucketMap bucketMap, byte b) {
        this.mode = b;
        // Mode 0 and any unknown byte fall to the default branch and share the values iterator.
        // Mode 2 casts data to AbstractMap to reach its key set.
        switch (b) {
            case 1:
                this.map = bucketMap;
                this.delegate = bucketMap.data.values().iterator();
                return;
            case 2:
                this.map = bucketMap;
                this.delegate = ((AbstractMap) bucketMap.data).keySet().iterator();
                return;
            default:
                this.map = bucketMap;
                this.delegate = bucketMap.data.values().iterator();
                return;
        }
    }

    @Override // java.util.Iterator
    public final boolean hasNext() {
        switch (this.mode) {
            case 0:
                return this.delegate.hasNext();
            case 1:
                return this.delegate.hasNext();
            default:
                return this.delegate.hasNext();
        }
    }

    @Override // java.util.Iterator
    public final Object next() {
        switch (this.mode) {
            case 0:
                this.current = (Entry) this.delegate.next();
                // The Entry is wrapped in a MapEntry tied to this map rather than returned
                // directly.
                return new MapEntry(this.map, (Entry) this.current);
            case 1:
                Entry entry = (Entry) this.delegate.next();
                this.current = entry;
                return entry.value();
            default:
                this.current = this.delegate.next();
                return this.current;
        }
    }

    @Override // java.util.Iterator
    public final void remove() {
        switch (this.mode) {
            case 0: {
                int count = BucketMap.count;
                // current is null before the first next and just after a remove, and calling
                // remove then raises an illegal-state failure.
                if (this.current != null) {
                    this.map.remove(((Entry) this.current).key);
                    this.current = null;
                } else {
                    Failures.illegalState();
                }
                break;
            }
            case 1: {
                int count = BucketMap.count;
                if (this.current != null) {
                    this.map.remove(((Entry) this.current).key);
                    this.current = null;
                } else {
                    Failures.illegalState();
                }
                break;
            }
            default: {
                int count = BucketMap.count;
                if (this.current != null) {
                    // In key mode current already holds the key itself, so it is passed to remove
                    // as is.
                    this.map.remove(this.current);
                    this.current = null;
                } else {
                    Failures.illegalState();
                }
                break;
            }
        }
    }
}
