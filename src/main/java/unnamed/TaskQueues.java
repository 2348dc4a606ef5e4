package unnamed;

/**
 * okhttp's TaskQueue.execute: runs block as a task called name on queue.
 */
public final class TaskQueues {
    private TaskQueues() {
    }

    public static void execute(QueueEntry queue, String name, StateListener block) {
        queue.executor.execute(new TaskEntry(name, block));
    }
}
