/*
 * Unregisters a popup's global layout listener when the watched view leaves its window, and then
 * unregisters itself, so it runs at most once per registration. The two branches apply the same
 * steps to the two popup types.
 */
package unnamed;

import android.view.View;
import android.view.ViewTreeObserver;

/** Removes the owner's global layout listener when the view is detached from its window. */
public final class LayoutListenerCleaner implements View.OnAttachStateChangeListener {
    public final byte kind; // 0 = owner is a StandardMenuPopup, otherwise a CascadingMenuPopup
    public final LayoutOwner owner;

    public LayoutListenerCleaner(LayoutOwner self, byte variant) {
        this.owner = self;
        this.kind = variant;
    }

    @Override
    public final void onViewAttachedToWindow(View view) {
    }

    @Override
    public final void onViewDetachedFromWindow(View view) {
        switch (this.kind) {
            case 0: {
                Object host = this.owner;
                ViewTreeObserver observer = ((StandardMenuPopup) host).viewTreeObserver;
                if (observer != null) {
                    // A stored observer that is no longer alive would throw on listener removal,
                    // so it is first replaced with the view's current observer. The replacement is
                    // written back into the popup's field.
                    if (!observer.isAlive()) {
                        ViewTreeObserver current = view.getViewTreeObserver();
                        ((StandardMenuPopup) host).viewTreeObserver = current;
                    }
                    StandardMenuPopup layoutHost = (StandardMenuPopup) host;
                    ((StandardMenuPopup) host).viewTreeObserver.removeGlobalOnLayoutListener(layoutHost.layoutListener);
                }
                // Removing this listener inside its own callback means a later attach and detach
                // of the same view will not trigger it again.
                view.removeOnAttachStateChangeListener(this);
                break;
            }
            default: {
                Object host = this.owner;
                ViewTreeObserver observer = ((CascadingMenuPopup) host).viewTreeObserver;
                if (observer != null) {
                    if (!observer.isAlive()) {
                        ViewTreeObserver current = view.getViewTreeObserver();
                        ((CascadingMenuPopup) host).viewTreeObserver = current;
                    }
                    CascadingMenuPopup layoutHost = (CascadingMenuPopup) host;
                    ((CascadingMenuPopup) host).viewTreeObserver.removeGlobalOnLayoutListener(layoutHost.layoutListener);
                }
                view.removeOnAttachStateChangeListener(this);
                break;
            }
        }
    }

    private final void attachHook(View view) {
    }

    private final void detachHook(View view) {
    }
}
