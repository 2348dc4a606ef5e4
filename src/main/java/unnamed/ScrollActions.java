/*
 * Wraps the platform's scroll accessibility actions in shared constants that a scrolling view can
 * offer: forward, backward, up and down.
 */
package unnamed;

import android.view.accessibility.AccessibilityNodeInfo;

/**
 * AccessibilityActionCompat: a platform accessibility action; the scroll actions a scrolling view
 * offers.
 */
public final class ScrollActions {
    public static final ScrollActions SCROLL_FORWARD =
            new ScrollActions(AccessibilityNodeInfo.AccessibilityAction.ACTION_SCROLL_FORWARD);
    public static final ScrollActions SCROLL_BACKWARD =
            new ScrollActions(AccessibilityNodeInfo.AccessibilityAction.ACTION_SCROLL_BACKWARD);
    public static final ScrollActions SCROLL_UP =
            new ScrollActions(AccessibilityNodeInfo.AccessibilityAction.ACTION_SCROLL_UP);
    public static final ScrollActions SCROLL_DOWN =
            new ScrollActions(AccessibilityNodeInfo.AccessibilityAction.ACTION_SCROLL_DOWN);

    /**
     * Typed Object, so using it as an AccessibilityNodeInfo.AccessibilityAction needs a cast.
     */
    public final Object action;

    /**
     * The argument is stored as given, without any check of its type.
     */
    public ScrollActions(Object action) {
        this.action = action;
    }
}
