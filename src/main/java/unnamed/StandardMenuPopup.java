package unnamed;

import android.view.ViewTreeObserver;

/**
 * A menu popup that shows one menu at a time; while it shows, layoutListener watches the
 * anchor's layout through viewTreeObserver.
 */
public abstract class StandardMenuPopup extends LayoutOwner {
    public ViewTreeObserver viewTreeObserver;
    public ViewTreeObserver.OnGlobalLayoutListener layoutListener;

    public StandardMenuPopup() {
    }
}
