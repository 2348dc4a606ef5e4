package unnamed;

import java.util.concurrent.CompletableFuture;

/**
 * A task submitted to a CancellableExecutor: runs it once, completes future with its result or
 * failure, and leaves the executor's pending set when done. running is set under the executor's
 * lock, so close sees whether the task had started.
 */
public final class PendingTask implements Runnable {
    public final CancellableExecutor owner;
    public final StateListener task;
    public final CompletableFuture future = new CompletableFuture();
    public boolean running;

    public PendingTask(CancellableExecutor owner, StateListener task) {
        this.owner = owner;
        this.task = task;
    }

    @Override
    public void run() {
        synchronized (owner.lock) {
            // Closed before it started: close has already failed the future.
            if (!owner.pending.contains(this)) {
                return;
            }
            running = true;
        }
        try {
            future.complete(task.invoke());
        } catch (Throwable error) {
            future.completeExceptionally(error);
        } finally {
            synchronized (owner.lock) {
                owner.pending.remove(this);
            }
        }
    }
}
