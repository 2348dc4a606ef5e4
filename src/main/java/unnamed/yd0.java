package unnamed;

/**
 * okhttp's TaskQueue.execute: runs block as a task called name on queue.
 */
public final class yd0 {
    private yd0() {
    }

    public static void b(QueueEntry queue, String name, StateListener block) {
        queue.executor.execute(new TaskEntry(name, block));
    }
}
