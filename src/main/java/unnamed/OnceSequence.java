package unnamed;

import java.util.Iterator;
import java.util.concurrent.atomic.AtomicReference;

public final class OnceSequence implements ItemSequence {
    public final AtomicReference<ItemSequence> source;

    public Iterator iterator() {
        // getAndSet(null) gives the source to exactly one iterator() call, even across threads.
        // Every later call reaches Require.error.
        ItemSequence andSet = this.source.getAndSet(null);
        if (andSet != null) {
            return andSet.iterator();
        }
        Require.error("This sequence can be consumed only once.");
        return null;
    }

    public OnceSequence(ItemSequence sequence) {
        this.source = new AtomicReference<>(sequence);
    }
}
