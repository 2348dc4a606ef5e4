/*
 * Static helpers that pass an enter or exit Transition straight to the given PopupWindow; the
 * class is abstract and holds no state.
 */
package unnamed;

import android.transition.Transition;
import android.widget.PopupWindow;

public abstract class PopupTransitionCompat {
    public static void setEnterTransition(PopupWindow popup, Transition transition) {
        popup.setEnterTransition(transition);
    }

    public static void setExitTransition(PopupWindow popup, Transition transition) {
        popup.setExitTransition(transition);
    }
}
