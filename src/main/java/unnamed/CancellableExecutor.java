/*
 * Runs StateListener tasks on an ExecutorService and gives each caller a CompletableFuture,
 * tracking submitted wrappers in pending under a single lock. After close, new submissions fail at
 * once, every tracked future fails with ClosedException, and the executor is shut down with
 * interruption.
 */
package unnamed;

import java.util.LinkedHashSet;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;

public final class CancellableExecutor implements AutoCloseable {

    public final ExecutorService executor;
    public final Object lock;
    public final LinkedHashSet pending;
    public boolean closed;

    public CancellableExecutor(ExecutorService executor) {
        this.executor = executor;
        this.lock = new Object();
        this.pending = new LinkedHashSet();
    }

    public final CompletableFuture submit(StateListener task) {
        PendingTask wrapper = new PendingTask(this, task);
        synchronized (this.lock) {
            // ClosedException(false) marks a task that never started.
            if (this.closed) {
                wrapper.future.completeExceptionally(new ClosedException(false));
                return wrapper.future;
            }
            this.pending.add(wrapper);
            try {
                this.executor.execute(wrapper);
                return wrapper.future;
            } catch (Exception e) {
                this.pending.remove(wrapper);
                wrapper.future.completeExceptionally(e);
                return wrapper.future;
            }
        }
    }

    @Override
    public void close() {
        Iterable snapshot;
        synchronized (this.lock) {
            // Later calls return at once, so close runs its shutdown only once.
            if (this.closed) {
                return;
            }
            this.closed = true;
            // Snapshot pending set and clear atomically
            snapshot = ByteArrays.toList(this.pending);
            this.pending.clear();
        }
        // Futures complete outside the lock, so their callbacks run without holding it; each
        // exception carries that wrapper's running flag.
        for (PendingTask p : (Iterable<PendingTask>) snapshot) {
            p.future.completeExceptionally(new ClosedException(p.running));
        }
        executor.shutdownNow();
    }
}
