// Stand-in for AndroidX appcompat's ActionBarOverlayLayout (Google Maven only). The project sets
// two of its fields under their optimised names: w, the running hide or show animation, and j,
// whether one runs.
package androidx.appcompat.widget;

import android.content.Context;
import android.view.ViewPropertyAnimator;
import android.widget.FrameLayout;

public class ActionBarOverlayLayout extends FrameLayout {
    public ViewPropertyAnimator w;
    public boolean j;

    public ActionBarOverlayLayout(Context context) {
        super(context);
    }
}
