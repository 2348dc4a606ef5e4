/*
 * Implements the SyncUtils operations with reflective field updaters, one per field of Node and
 * Owner objects. setNext and setThread use lazySet, an ordered write that is not made visible at
 * once. The three CAS methods loop on compareAndSet while the field still holds the expected
 * value. They return false only once they see a different value.
 */
package unnamed;

import java.util.concurrent.atomic.AtomicReferenceFieldUpdater;

public final class AtomicFieldUpdaters extends SyncUtils {
    public final AtomicReferenceFieldUpdater threadUpdater;
    public final AtomicReferenceFieldUpdater nextUpdater;
    public final AtomicReferenceFieldUpdater prevUpdater;
    public final AtomicReferenceFieldUpdater stateUpdater;
    public final AtomicReferenceFieldUpdater valueUpdater;

    public AtomicFieldUpdaters(AtomicReferenceFieldUpdater threadUpdater, AtomicReferenceFieldUpdater nextUpdater, AtomicReferenceFieldUpdater prevUpdater, AtomicReferenceFieldUpdater stateUpdater, AtomicReferenceFieldUpdater valueUpdater) {
        super(0);
        this.threadUpdater = threadUpdater;
        this.nextUpdater = nextUpdater;
        this.prevUpdater = prevUpdater;
        this.stateUpdater = stateUpdater;
        this.valueUpdater = valueUpdater;
    }

    @Override // unnamed.SyncUtils
    public final void setNext(Node node, Node node2) {
        // lazySet is cheaper than a volatile write; other threads see the new next link
        // eventually, not immediately.
        this.nextUpdater.lazySet(node, node2);
    }

    @Override // unnamed.SyncUtils
    public final void setThread(Node node, Thread thread) {
        this.threadUpdater.lazySet(node, thread);
    }

    @Override // unnamed.SyncUtils
    public final boolean casState(Owner owner, Sentinel sentinel) {
        while (true) {
            AtomicReferenceFieldUpdater atomicReferenceFieldUpdater = this.stateUpdater;
            // The swap succeeds only while the state field is the given sentinel, and it always
            // writes Sentinel.TOMBSTONE, whatever that sentinel was.
            if (atomicReferenceFieldUpdater.compareAndSet(owner, sentinel, Sentinel.TOMBSTONE)) {
                return true;
            }
            // A retry happens only while the field still equals the expected sentinel. Once
            // another thread has changed it, the method gives up with false.
            if (atomicReferenceFieldUpdater.get(owner) != sentinel) {
                return false;
            }
        }
    }

    @Override // unnamed.SyncUtils
    public final boolean casValue(Owner owner, Object obj, Object obj2) {
        while (true) {
            AtomicReferenceFieldUpdater atomicReferenceFieldUpdater = this.valueUpdater;
            if (atomicReferenceFieldUpdater.compareAndSet(owner, obj, obj2)) {
                return true;
            }
            if (atomicReferenceFieldUpdater.get(owner) != obj) {
                return false;
            }
        }
    }

    @Override // unnamed.SyncUtils
    public final boolean casNodes(Owner owner, Node node, Node node2) {
        while (true) {
            AtomicReferenceFieldUpdater atomicReferenceFieldUpdater = this.prevUpdater;
            // casNodes works on the field behind prevUpdater, comparing and swapping whole Node
            // references by identity.
            if (atomicReferenceFieldUpdater.compareAndSet(owner, node, node2)) {
                return true;
            }
            if (atomicReferenceFieldUpdater.get(owner) != node) {
                return false;
            }
        }
    }
}
