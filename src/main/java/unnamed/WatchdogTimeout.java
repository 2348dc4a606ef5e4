package unnamed;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

/**
 * okio's AsyncTimeout: between enter() and exit() the timeout waits in the watchdog's queue, and
 * the watchdog thread calls timedOut() once its deadline or timeout passes. The queue, its lock
 * and the watchdog's sentinel head are shared by all instances.
 */
public class WatchdogTimeout extends IoTimeout {
    public static final ReentrantLock lock = new ReentrantLock();
    public static final Condition condition = lock.newCondition();
    // The watchdog thread stops after a minute with nothing queued.
    public static final long idleTimeoutMillis = 60000L;
    public static final long idleTimeoutNanos = TimeUnit.MILLISECONDS.toNanos(idleTimeoutMillis);
    public static final TimeoutNode queue = new TimeoutNode();
    public static WatchdogTimeout head;

    // 0 idle, 1 in the queue, 2 timed out (set by DownloadResumeUtils.awaitTimeout).
    public int state;
    public int index;
    public long timeoutAt;

    public final void enter() {
        if (this.timeoutNanos == 0L && !this.hasDeadline) {
            return;
        }
        lock.lock();
        try {
            if (this.state != 0) {
                throw new IllegalStateException("Unbalanced enter/exit");
            }
            this.state = 1;
            DownloadResumeUtils.scheduleTimeout(this);
        } finally {
            lock.unlock();
        }
    }

    // Returns true if the timeout fired while entered.
    public final boolean exit() {
        lock.lock();
        try {
            int previous = this.state;
            this.state = 0;
            if (previous == 1) {
                queue.remove(this);
                return false;
            }
            return previous == 2;
        } finally {
            lock.unlock();
        }
    }

    // Called on the watchdog thread; must not block.
    protected void timedOut() {
    }
}
