package unnamed;

/**
 * okio's ForwardingTimeout: passes deadline and timeout changes on to delegate, which may be
 * swapped at any time.
 */
public final class DelegatingTimeout extends IoTimeout {
    public IoTimeout delegate;

    public DelegatingTimeout(IoTimeout delegate) {
        this.delegate = delegate;
    }

    @Override
    public long deadlineNanoTime() {
        return this.delegate.deadlineNanoTime();
    }

    @Override
    public IoTimeout setDeadline(long deadlineNanoTime) {
        return this.delegate.setDeadline(deadlineNanoTime);
    }

    @Override
    public IoTimeout clearDeadline() {
        return this.delegate.clearDeadline();
    }

    @Override
    public IoTimeout clearTimeout() {
        return this.delegate.clearTimeout();
    }
}
