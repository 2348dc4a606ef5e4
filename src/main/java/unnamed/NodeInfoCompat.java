package unnamed;

import android.view.accessibility.AccessibilityNodeInfo;

/**
 * AccessibilityNodeInfoCompat: the platform node it wraps.
 */
public final class NodeInfoCompat {
    public final AccessibilityNodeInfo node;

    public NodeInfoCompat(AccessibilityNodeInfo node) {
        this.node = node;
    }
}
