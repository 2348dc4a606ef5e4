package unnamed;

import java.util.concurrent.ThreadPoolExecutor;

/**
 * The loader's callback wrapper: passes the outcome on, then shuts down the executor that ran the
 * load, as nothing else runs on it.
 */
public final class LoaderCallback extends AppUtils {
    public final AppUtils delegate;
    public final ThreadPoolExecutor executor;

    public LoaderCallback(AppUtils delegate, ThreadPoolExecutor executor) {
        this.delegate = delegate;
        this.executor = executor;
    }

    @Override
    public void onEvent(CallDispatcher repository) {
        try {
            delegate.onEvent(repository);
        } finally {
            executor.shutdown();
        }
    }

    @Override
    public void onError(Throwable error) {
        try {
            delegate.onError(error);
        } finally {
            executor.shutdown();
        }
    }

    @Override
    public void setActive(boolean active) {
        delegate.setActive(active);
    }

    @Override
    public void cancel() {
        delegate.cancel();
    }

    @Override
    public void setPaused(boolean paused) {
        delegate.setPaused(paused);
    }
}
