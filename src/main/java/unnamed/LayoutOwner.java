package unnamed;

/**
 * A popup that shows a menu; attach sets the callback that hears it open and close.
 */
public abstract class LayoutOwner implements PopupHelper {
    public TaggedHolder callback;

    public LayoutOwner() {
    }

    public void attach(TaggedHolder callback) {
        this.callback = callback;
    }
}
