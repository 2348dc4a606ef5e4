/*
 * Makes a NestedScrollView look like a ScrollView to accessibility services. Events and node info
 * report the ScrollView class name and the scroll position. The node offers backward and up
 * actions when not at the top, and forward and down when not at the bottom. Those actions scroll
 * by one page of visible content height and return true only when the position actually changes.
 */
package unnamed;

import android.graphics.Rect;
import android.os.Bundle;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.ScrollView;

import androidx.core.widget.NestedScrollView;

public final class NestedScrollViewAccessibilityDelegate extends DelegateBase {
    @Override
    public final void onInitializeAccessibilityEvent(View host, AccessibilityEvent event) {
        super.onInitializeAccessibilityEvent(host, event);
        NestedScrollView nestedScrollView = (NestedScrollView) host;
        event.setClassName(ScrollView.class.getName());
        // Scrollable only when content overflows, that is, when the scroll range is positive.
        event.setScrollable(nestedScrollView.getScrollRange() > 0);
        event.setScrollX(nestedScrollView.getScrollX());
        event.setScrollY(nestedScrollView.getScrollY());
        event.setMaxScrollX(nestedScrollView.getScrollX());
        event.setMaxScrollY(nestedScrollView.getScrollRange());
    }

    @Override
    public final void onInitializeAccessibilityNodeInfo(View host, NodeInfoCompat info) {
        AccessibilityNodeInfo node = info.node;
        // Calls the wrapped delegate directly with the platform node before the ScrollView details
        // are added.
        this.delegate.onInitializeAccessibilityNodeInfo(host, node);
        NestedScrollView nestedScrollView = (NestedScrollView) host;
        node.setClassName(ScrollView.class.getName());
        // Disabled views, and views whose content fits, get no scroll actions.
        if (nestedScrollView.isEnabled()) {
            int scrollRange = nestedScrollView.getScrollRange();
            if (scrollRange > 0) {
                node.setScrollable(true);
                if (nestedScrollView.getScrollY() > 0) {
                    node.addAction((AccessibilityNodeInfo.AccessibilityAction) ScrollActions.SCROLL_BACKWARD.action);
                    node.addAction((AccessibilityNodeInfo.AccessibilityAction) ScrollActions.SCROLL_UP.action);
                }
                if (nestedScrollView.getScrollY() < scrollRange) {
                    node.addAction((AccessibilityNodeInfo.AccessibilityAction) ScrollActions.SCROLL_FORWARD.action);
                    node.addAction((AccessibilityNodeInfo.AccessibilityAction) ScrollActions.SCROLL_DOWN.action);
                }
            }
        }
    }

    @Override
    public final boolean performAccessibilityAction(View host, int action, Bundle args) {
        if (super.performAccessibilityAction(host, action, args)) {
            return true;
        }
        NestedScrollView nestedScrollView = (NestedScrollView) host;
        if (!nestedScrollView.isEnabled()) {
            return false;
        }
        int height = nestedScrollView.getHeight();
        Rect rect = new Rect();
        // With no transform, the on-screen visible height replaces the full height, so a partly
        // hidden view pages by what is shown.
        if (nestedScrollView.getMatrix().isIdentity() && nestedScrollView.getGlobalVisibleRect(rect)) {
            height = rect.height();
        }
        if (action != AccessibilityNodeInfo.ACTION_SCROLL_FORWARD) {
            // Backward and scroll-up take the upward branch. Scroll-down falls through to the
            // forward code. Any other action returns false.
            if (action != AccessibilityNodeInfo.ACTION_SCROLL_BACKWARD && action != android.R.id.accessibilityActionScrollUp) {
                if (action != android.R.id.accessibilityActionScrollDown) {
                    return false;
                }
            } else {
                // Example: height 1000, top padding 20 and bottom padding 30 give a page of 950;
                // at scrollY 100, backward clamps to 0 and scrolls by -100, while forward with
                // range 3000 goes to 1050.
                int max = Math.max(nestedScrollView.getScrollY() - ((height - nestedScrollView.getPaddingBottom()) - nestedScrollView.getPaddingTop()), 0);
                if (max != nestedScrollView.getScrollY()) {
                    // The x delta of minus scrollX also resets any horizontal offset to 0.
                    nestedScrollView.smoothScrollBy(0 - nestedScrollView.getScrollX(), max - nestedScrollView.getScrollY(), true);
                    return true;
                }
                return false;
            }
        }
        int min = Math.min(nestedScrollView.getScrollY() + ((height - nestedScrollView.getPaddingBottom()) - nestedScrollView.getPaddingTop()), nestedScrollView.getScrollRange());
        // At the limit nothing moves and false is returned.
        if (min != nestedScrollView.getScrollY()) {
            nestedScrollView.smoothScrollBy(0 - nestedScrollView.getScrollX(), min - nestedScrollView.getScrollY(), true);
            return true;
        }
        return false;
    }
}
