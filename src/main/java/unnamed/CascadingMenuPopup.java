package unnamed;

import android.view.ViewTreeObserver;

/**
 * A menu popup that shows sub-menus beside their parents (cascading); while it shows,
 * layoutListener watches the anchor's layout through viewTreeObserver.
 */
public abstract class CascadingMenuPopup extends LayoutOwner {
    public ViewTreeObserver viewTreeObserver;
    public ViewTreeObserver.OnGlobalLayoutListener layoutListener;

    public CascadingMenuPopup() {
    }
}
