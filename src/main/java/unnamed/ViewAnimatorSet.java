/*
 * Groups ViewAnimation objects so they start or cancel together, applying a shared start delay,
 * interpolator and listener adapter to each one on start. The running flag makes a second start,
 * or a cancel before any start, do nothing.
 */
package unnamed;

import android.view.View;
import android.view.animation.Interpolator;

import java.util.ArrayList;

public final class ViewAnimatorSet
{
    public AnimationCallback listener;
    
    public long startDelay;
    
    public boolean running;
    
    public final SetListenerAdapter updateListener;
    
    public final ArrayList animators;
    
    public Interpolator interpolator;

    public ViewAnimatorSet() {
        // -1 marks that no delay was set; only values of 0 or more are applied to the animations.
        this.startDelay = -1L;
        this.updateListener = new SetListenerAdapter(this);
        this.animators = new ArrayList();
    }

    public final void cancel() {
        if (!this.running) {
            return;
        }
        final ArrayList animators = this.animators;
        final int count = animators.size();
        int i = 0;
        while (i < count) {
            ((ViewAnimation)animators.get(i)).cancel();
            ++i;
        }
        this.running = false;
    }

    public final void start() {
        if (this.running) {
            return;
        }
        final ArrayList animators = this.animators;
        for (int count = animators.size(), i = 0; i < count; ++i) {
            final ViewAnimation animation = (ViewAnimation)animators.get(i);
            final long startDelay = this.startDelay;
            if (startDelay >= 0L) {
                animation.setStartDelay(startDelay);
            }
            final Interpolator interpolator = this.interpolator;
            if (interpolator != null) {
                // Views are reached through viewRef and may be gone; an animation whose view is
                // missing is skipped rather than failing the whole start.
                final View view = (View)animation.viewRef.get();
                if (view != null) {
                    view.animate().setInterpolator(interpolator);
                }
            }
            if (this.listener != null) {
                // The shared adapter, built around this set, is attached only when a listener has
                // been set.
                animation.setListener(this.updateListener);
            }
            final View view3 = (View)animation.viewRef.get();
            if (view3 != null) {
                view3.animate().start();
            }
        }
        // running is set only after every animation was started, so cancel acts only on a set that
        // was started.
        this.running = true;
    }
}
