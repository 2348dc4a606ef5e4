package unnamed;

/**
 * okhttp's Task: a named block of work for a TaskQueue.
 */
public final class TaskEntry implements Runnable {
    public final String name;
    public final StateListener block;

    public TaskEntry(String name, StateListener block) {
        this.name = name;
        this.block = block;
    }

    @Override
    public void run() {
        this.block.invoke();
    }
}
