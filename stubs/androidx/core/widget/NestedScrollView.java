// Stand-in for AndroidX core's NestedScrollView (Google Maven only): a vertical scroll view. The
// project calls its scroll-by-with-animation, smoothScrollBy.
package androidx.core.widget;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

public class NestedScrollView extends FrameLayout {
    public NestedScrollView(Context context) {
        super(context);
    }

    /** How far the content can scroll: its height past the view's own, never below zero. */
    public int getScrollRange() {
        if (getChildCount() == 0) {
            return 0;
        }
        View child = getChildAt(0);
        return Math.max(0, child.getHeight() - (getHeight() - getPaddingTop() - getPaddingBottom()));
    }

    /** Scrolls by dx, dy, kept within the range; the stand-in does not animate. */
    public void smoothScrollBy(int dx, int dy, boolean withNestedScrolling) {
        int y = Math.max(0, Math.min(getScrollY() + dy, getScrollRange()));
        scrollTo(getScrollX() + dx, y);
    }
}
