/*
 * Forwards each accessibility callback unchanged to one platform View.AccessibilityDelegate held
 * in delegate. A subclass overrides a method and calls super to keep the platform's default
 * handling.
 */
package unnamed;

import android.os.Bundle;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;

/**
 * AccessibilityDelegateCompat: by default does what the platform's own delegate does; a subclass
 * adds to it.
 */
public abstract class DelegateBase {
    public final View.AccessibilityDelegate delegate = new View.AccessibilityDelegate();

    public void onInitializeAccessibilityEvent(View host, AccessibilityEvent event) {
        delegate.onInitializeAccessibilityEvent(host, event);
    }

    public void onInitializeAccessibilityNodeInfo(View host, NodeInfoCompat info) {
        // The platform delegate works on the platform node, so the compat wrapper hands over its
        // inner node.
        delegate.onInitializeAccessibilityNodeInfo(host, info.node);
    }

    public boolean performAccessibilityAction(View host, int action, Bundle args) {
        return delegate.performAccessibilityAction(host, action, args);
    }
}
