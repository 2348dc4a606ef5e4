package unnamed;

import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewTreeObserver;

import java.util.concurrent.Executor;

/**
 * An {@link Executor} that runs the latest submitted {@link Runnable} on the next draw of the
 * host's decor view.
 *
 * <p>It stops listening for draws once the host's state reports ready, or when a draw happens
 * with nothing pending after the deadline has passed.
 */
public final class DrawDeferredExecutor
        implements ViewTreeObserver.OnDrawListener, Runnable, Executor {

    public final HostActivity host;
    public final long deadlineMillis; // 10 seconds after construction
    public boolean drawPending;
    public Runnable pendingTask;

    public DrawDeferredExecutor(HostActivity activity) {
        this.host = activity;
        this.deadlineMillis = SystemClock.uptimeMillis() + 10_000L;
    }

    @Override
    public final void execute(Runnable task) {
        task.getClass();
        // Only the latest task is kept. An earlier task that has not run yet is replaced.
        this.pendingTask = task;
        View decorView = host.getWindow().getDecorView();
        decorView.getClass();
        // While a draw is awaited, an invalidate is enough to get another draw. invalidate works
        // only on the main thread, so other threads use postInvalidate.
        if (this.drawPending) {
            if (Check.equal(android.os.Looper.myLooper(), android.os.Looper.getMainLooper())) {
                decorView.invalidate();
                return;
            } else {
                decorView.postInvalidate();
                return;
            }
        }
        decorView.postOnAnimation(new DrawPoster(this, (byte) 1));
    }

    @Override
    public final void onDraw() {
        Runnable task = this.pendingTask;
        if (task == null) {
            // With nothing pending, the listener is removed only after the 10-second deadline.
            if (android.os.SystemClock.uptimeMillis() > deadlineMillis) {
                this.drawPending = false;
                // Removal is posted because removing an OnDrawListener during onDraw throws.
                host.getWindow().getDecorView().post(this);
            }
            return;
        }
        task.run();
        this.pendingTask = null;
        PendingDrawState state = (PendingDrawState) this.host.stateHolder.getValue();
        // Readiness is read under the state's own lock. The listener stays registered until the
        // state is ready.
        synchronized (state.lock) {
            if (!state.ready) return;
        }
        this.drawPending = false;
        host.getWindow().getDecorView().post(this);
    }

    @Override
    public final void run() {
        host.getWindow().getDecorView().getViewTreeObserver().removeOnDrawListener(this);
    }
}
