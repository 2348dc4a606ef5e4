package unnamed;

/**
 * okio's Timeout: an optional absolute deadline (System.nanoTime) and an optional timeout for each
 * operation, in nanoseconds, where 0 means none. NONE never keeps either.
 */
public class IoTimeout {
    public static final IoTimeout NONE = new IoTimeout() {
        @Override
        public IoTimeout setDeadline(long deadlineNanoTime) {
            return this;
        }
    };

    public boolean hasDeadline;
    public long timeoutNanos;
    private long deadlineNanoTime;

    public long deadlineNanoTime() {
        if (!this.hasDeadline) {
            throw new IllegalStateException("No deadline");
        }
        return this.deadlineNanoTime;
    }

    public IoTimeout setDeadline(long deadlineNanoTime) {
        this.hasDeadline = true;
        this.deadlineNanoTime = deadlineNanoTime;
        return this;
    }

    public IoTimeout clearDeadline() {
        this.hasDeadline = false;
        return this;
    }

    public IoTimeout clearTimeout() {
        this.timeoutNanos = 0L;
        return this;
    }
}
