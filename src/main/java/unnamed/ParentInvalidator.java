/*
 * Invalidates the parent of a holder's view on each animation frame, so the parent redraws while
 * the animation runs.
 */
package unnamed;

import android.animation.ValueAnimator;
import android.view.View;

public final class ParentInvalidator implements ValueAnimator.AnimatorUpdateListener {
    /**
     * Its target must be an AnimatedViewHolder whose view has a View parent, or the casts fail.
     */
    public final CheckThrottle throttle;

    public ParentInvalidator(CheckThrottle breadcrumbStore, View view) {
        this.throttle = breadcrumbStore;
    }

    @Override
    public final void onAnimationUpdate(ValueAnimator valueAnimator) {
        ((View) ((AnimatedViewHolder) this.throttle.target).view.getParent()).invalidate();
    }
}
