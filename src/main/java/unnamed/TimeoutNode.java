package unnamed;

/**
 * The watchdog's queue: a binary min-heap of timeouts ordered by timeoutAt, rooted at index 1,
 * where each queued timeout keeps its own slot in index.
 */
public final class TimeoutNode {
    public WatchdogTimeout[] nodes = new WatchdogTimeout[8];
    public int size;

    // Places node at index or above it, moving later timeouts down.
    public void siftUp(int index, WatchdogTimeout node) {
        WatchdogTimeout[] heap = this.nodes;
        while (index > 1) {
            int parent = index >> 1;
            WatchdogTimeout above = heap[parent];
            // nanoTime values are compared by difference, which survives overflow.
            if (above.timeoutAt - node.timeoutAt <= 0L) {
                break;
            }
            heap[index] = above;
            above.index = index;
            index = parent;
        }
        heap[index] = node;
        node.index = index;
    }

    public void remove(WatchdogTimeout node) {
        WatchdogTimeout[] heap = this.nodes;
        int index = node.index;
        WatchdogTimeout last = heap[this.size];
        heap[this.size] = null;
        this.size--;
        node.index = -1;
        if (last == node) {
            return;
        }
        // The last timeout fills the hole, then moves up or down to its place.
        if (index > 1 && heap[index >> 1].timeoutAt - last.timeoutAt > 0L) {
            siftUp(index, last);
            return;
        }
        while (true) {
            int child = index << 1;
            if (child > this.size) {
                break;
            }
            if (child < this.size && heap[child + 1].timeoutAt - heap[child].timeoutAt < 0L) {
                child++;
            }
            if (last.timeoutAt - heap[child].timeoutAt <= 0L) {
                break;
            }
            heap[index] = heap[child];
            heap[index].index = index;
            index = child;
        }
        heap[index] = last;
        last.index = index;
    }
}
