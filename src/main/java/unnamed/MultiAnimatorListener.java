/*
 * Animator listener that routes each callback, by a type byte, to one target object. Type 0 clears
 * an ActionBarOverlayLayout's top-animator and fling state, type 1 drives tinting on a
 * TintedDrawable from its tint targets, and type 2 forwards to an AnimationCallback. The target is
 * stored as Object and cast per event, so the byte given at construction must agree with the
 * target's class.
 */
package unnamed;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.res.ColorStateList;
import android.view.View;

import androidx.appcompat.widget.ActionBarOverlayLayout;

import java.util.ArrayList;

public final class MultiAnimatorListener extends AnimatorListenerAdapter {
    public final Object target;
    public final byte type;

    /**
     * Builds a type 2 listener that forwards start, end and cancel to the callback.
     */
    public MultiAnimatorListener(AnimationCallback callback, View view) {
        super();
        this.type = (byte)2;
        this.target = callback;
    }

    /**
     * Type 0 expects an ActionBarOverlayLayout, type 1 a TintedDrawable and type 2 an
     * AnimationCallback.
     */
    public MultiAnimatorListener(Object object, byte b) {
        super();
        this.type = b;
        this.target = object;
    }

    @Override
    public void onAnimationCancel(Animator animator) {
        byte b = this.type;
        Object target = this.target;
        switch (b) {
            case 0:
                // Cancel and end both clear the animator reference and the fling flag, so no stale
                // reference remains however the animation stops.
                ActionBarOverlayLayout actionBarOverlayLayout = (ActionBarOverlayLayout)target;
                actionBarOverlayLayout.currentActionBarTopAnimator = null;
                actionBarOverlayLayout.animatingForFling = false;
                break;
            case 2:
                ((AnimationCallback)target).onCancel();
                break;
            // Type 1 does nothing extra on cancel; only start and end touch the tint.
            default:
                super.onAnimationCancel(animator);
                break;
        }
    }

    @Override
    public final void onAnimationEnd(Animator animator) {
        byte b = this.type;
        Object target = this.target;
        switch (b) {
            case 0:
                ActionBarOverlayLayout actionBarOverlayLayout = (ActionBarOverlayLayout)target;
                actionBarOverlayLayout.currentActionBarTopAnimator = null;
                actionBarOverlayLayout.animatingForFling = false;
                break;
            case 1:
                // The loop walks a new list built from tintTargets, so changes to tintTargets
                // during the loop don't affect it. Each non-null tint list is applied in turn, and
                // the last one wins.
                ArrayList arrayList = new ArrayList(((TintedDrawable)target).tintTargets);
                int size = arrayList.size();
                int index = 0;
                while (index < size) {
                    Object entry = arrayList.get(index);
                    index += 1;
                    TintState state = ((TintTarget)entry).state;
                    ColorStateList colorStateList = state.tintList;
                    if (colorStateList != null) {
                        ((TintedDrawable)target).setTintList(colorStateList);
                    }
                }
                break;
            // Type 2 and any type other than 0 or 1 reach here.
            default:
                ((AnimationCallback)target).onEnd();
                break;
        }
    }

    @Override
    public void onAnimationStart(Animator animator) {
        byte b = this.type;
        Object target = this.target;
        switch (b) {
            case 1:
                ArrayList arrayList = new ArrayList(((TintedDrawable)target).tintTargets);
                int size = arrayList.size();
                // The index advances inside the body, right after the element is read.
                for (int index = 0; index < size; index = index) {
                    Object entry = arrayList.get(index);
                    index += 1;
                    TintState state = ((TintTarget)entry).state;
                    ColorStateList colorStateList = state.tintList;
                    if (colorStateList != null) {
                        TintedDrawable drawable = (TintedDrawable)target;
                        // At start the drawable gets one solid color for the target's state set,
                        // falling back to the list's default color; at end the full list is set
                        // back.
                        drawable.setTint(colorStateList.getColorForState(state.stateSet, colorStateList.getDefaultColor()));
                    }
                }
                break;
            case 2:
                ((AnimationCallback)target).onStart();
                break;
            default:
                super.onAnimationStart(animator);
                break;
        }
    }
}
