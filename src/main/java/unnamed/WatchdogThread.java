package unnamed;

/**
 * okio's AsyncTimeout.Watchdog: takes expired timeouts off the queue and calls their timedOut(),
 * and ends once the queue has stayed empty for the idle time.
 */
public final class WatchdogThread extends Thread {
    public WatchdogThread(String name) {
        super(name);
    }

    @Override
    public void run() {
        while (true) {
            WatchdogTimeout timedOut;
            WatchdogTimeout.lock.lock();
            try {
                timedOut = DownloadResumeUtils.awaitTimeout();
                // The sentinel head means the watchdog was idle long enough; the next
                // scheduleTimeout starts a new one.
                if (timedOut == WatchdogTimeout.head) {
                    WatchdogTimeout.head = null;
                    return;
                }
            } catch (InterruptedException ignored) {
                continue;
            } finally {
                WatchdogTimeout.lock.unlock();
            }
            if (timedOut != null) {
                timedOut.timedOut();
            }
        }
    }
}
