package unnamed;

/**
 * Runnable posted to a DrawDeferredExecutor's decor view: it runs the executor's pending task
 * once and clears it. The kind byte says which of the executor's tasks it is.
 */
public final class DrawPoster implements Runnable {
    public final DrawDeferredExecutor executor;
    public final byte kind;

    public DrawPoster(DrawDeferredExecutor executor, byte kind) {
        this.executor = executor;
        this.kind = kind;
    }

    @Override
    public void run() {
        Runnable task = executor.pendingTask;
        if (task != null) {
            task.run();
            executor.pendingTask = null;
        }
    }
}
