package unnamed;

/**
 * The failure of a task whose executor was closed; running tells whether it had already started,
 * in which case the task itself finishes and records its own outcome.
 */
public final class ClosedException extends RuntimeException {
    public final boolean running;

    public ClosedException(boolean running) {
        super("文件服务已关闭。");
        this.running = running;
    }
}
