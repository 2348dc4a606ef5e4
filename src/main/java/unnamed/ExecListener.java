package unnamed;

/**
 * Told when a remote command's channel is ready to connect. It must run the task before it
 * returns, so that the command is connected when its output is read.
 */
public interface ExecListener {
    void onPrepared(TaskWrapper task);
}
