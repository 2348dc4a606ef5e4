package unnamed;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;

/**
 * The delayed steps of a ForwardingTouchListener: kind 0, after the tap timeout, keeps the
 * anchor's parents from taking the gesture; any other kind, after the long-press timeout, starts
 * forwarding as a long press would.
 */
public final class DelayedPressTask implements Runnable {
    public final ForwardingTouchListener listener;
    public final byte kind;

    public DelayedPressTask(ForwardingTouchListener listener, byte kind) {
        this.listener = listener;
        this.kind = kind;
    }

    @Override
    public void run() {
        View anchor = listener.anchorView;
        switch (kind) {
            case 0: {
                ViewParent parent = anchor.getParent();
                if (parent != null) {
                    parent.requestDisallowInterceptTouchEvent(true);
                }
                return;
            }
            default: {
                listener.cancelPendingTasks();
                // A long-clickable anchor handles its own long press.
                if (!anchor.isEnabled() || anchor.isLongClickable() || !listener.onForwardStarted()) {
                    return;
                }
                anchor.getParent().requestDisallowInterceptTouchEvent(true);
                // The anchor is told the gesture is gone, so it drops its pressed state.
                long now = SystemClock.uptimeMillis();
                MotionEvent cancel = MotionEvent.obtain(now, now, MotionEvent.ACTION_CANCEL, 0.0F, 0.0F, 0);
                anchor.onTouchEvent(cancel);
                cancel.recycle();
                listener.dragging = true;
                return;
            }
        }
    }
}
