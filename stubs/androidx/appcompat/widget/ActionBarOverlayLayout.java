// Stand-in for AndroidX appcompat's ActionBarOverlayLayout (Google Maven only). The project sets
// two of its fields: the running hide or show animation of the action bar, and whether a fling
// animates it.
package androidx.appcompat.widget;

import android.content.Context;
import android.view.ViewPropertyAnimator;
import android.widget.FrameLayout;

public class ActionBarOverlayLayout extends FrameLayout {
    public ViewPropertyAnimator currentActionBarTopAnimator;
    public boolean animatingForFling;

    public ActionBarOverlayLayout(Context context) {
        super(context);
    }
}
