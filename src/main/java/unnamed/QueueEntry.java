package unnamed;

import java.util.concurrent.Executor;

/**
 * okhttp's TaskQueue: a named queue whose tasks run on executor.
 */
public final class QueueEntry {
    public final String name;
    public final Executor executor;

    public QueueEntry(String name, Executor executor) {
        this.name = name;
        this.executor = executor;
    }
}
