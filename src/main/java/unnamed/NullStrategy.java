package unnamed;

/**
 * The AppUtils strategy that does nothing: every call is accepted and ignored.
 */
public final class NullStrategy extends AppUtils {
    public NullStrategy() {
    }

    @Override
    public void setActive(boolean active) {
    }

    @Override
    public void cancel() {
    }

    @Override
    public void onError(Throwable error) {
    }

    @Override
    public void onEvent(CallDispatcher callDispatcher) {
    }

    @Override
    public void setPaused(boolean paused) {
    }
}
