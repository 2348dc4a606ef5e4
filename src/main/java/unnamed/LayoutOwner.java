package unnamed;

/**
 * A popup that shows a menu; attach sets the callback that hears it open and close.
 */
public abstract class LayoutOwner implements PopupHelper {
    public Cache2 callback;

    public LayoutOwner() {
    }

    public void attach(Cache2 callback) {
        this.callback = callback;
    }
}
