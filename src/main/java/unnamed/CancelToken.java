package unnamed;

import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The cancel state of one file operation: the flag, and the hook that stops the work in flight.
 * The hook runs on the file executor, so a cancel asked from any thread never waits on the network.
 */
public final class CancelToken {
    public final ThreadPoolExecutor executor;
    public final AtomicBoolean cancelled = new AtomicBoolean(false);
    public final Object lock = new Object();
    public Runnable hook;

    public CancelToken(ThreadPoolExecutor executor) {
        this.executor = executor;
    }

    /** Runs the hook once, if cancel was asked and a hook is installed. */
    public void fireIfCancelled() {
        Runnable pending;
        synchronized (lock) {
            if (!cancelled.get() || hook == null) {
                return;
            }
            pending = hook;
            hook = null;
        }
        executor.execute(pending);
    }

    /** The operation is over: a later cancel has nothing left to stop. */
    public void release() {
        synchronized (lock) {
            hook = null;
        }
    }
}
