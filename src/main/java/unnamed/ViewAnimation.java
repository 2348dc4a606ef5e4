package unnamed;

import android.view.View;

import java.lang.ref.WeakReference;

/**
 * ViewPropertyAnimatorCompat: the property animator of a view, held weakly so a running animation
 * does not keep the view alive; calls on a view that is gone do nothing.
 */
public final class ViewAnimation {
    public final WeakReference viewRef;

    public ViewAnimation(View view) {
        this.viewRef = new WeakReference(view);
    }

    public ViewAnimation alpha(float value) {
        View view = (View) viewRef.get();
        if (view != null) {
            view.animate().alpha(value);
        }
        return this;
    }

    public void cancel() {
        View view = (View) viewRef.get();
        if (view != null) {
            view.animate().cancel();
        }
    }

    public ViewAnimation setStartDelay(long delay) {
        View view = (View) viewRef.get();
        if (view != null) {
            view.animate().setStartDelay(delay);
        }
        return this;
    }

    /** A null listener removes the current one. */
    public ViewAnimation setListener(AnimationCallback listener) {
        View view = (View) viewRef.get();
        if (view != null) {
            view.animate().setListener(listener == null ? null : new MultiAnimatorListener(listener, view));
        }
        return this;
    }
}
