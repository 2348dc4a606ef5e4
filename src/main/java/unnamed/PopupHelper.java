package unnamed;

/**
 * A popup that shows a list: whether it is showing, closing it, and its list.
 */
public interface PopupHelper {
    boolean isShowing();

    void dismiss();

    PopupListView getListView();
}
