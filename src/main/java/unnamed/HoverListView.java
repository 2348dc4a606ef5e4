/*
 * Tracks which menu item the pointer hovers over and reports only changes to the hover listener.
 * Each hover event maps the pointer to a list position and compares the item there with the one in
 * hoveredItem. It reports leaving before entering, then passes the event on to the list's own
 * handling.
 */
package unnamed;

import android.content.Context;
import android.view.MotionEvent;

/**
 * The list of a menu popup: it tells its hover listener when the pointer hovers onto an item
 * (onMenuItemSelected) and off it (onMenuUpdated).
 */
public final class HoverListView extends PopupListView {
    private MenuCallback hoverListener;
    private ItemWrapper hoveredItem;

    public HoverListView(Context context, boolean hijackFocus) {
        super(context, hijackFocus);
    }

    public void setHoverListener(MenuCallback listener) {
        this.hoverListener = listener;
    }

    @Override
    public boolean onHoverEvent(MotionEvent event) {
        if (hoverListener != null) {
            ItemWrapper item = null;
            // On an exit, item stays null, so the item last hovered is reported as left.
            if (event.getActionMasked() != MotionEvent.ACTION_HOVER_EXIT) {
                int position = pointToPosition((int) event.getX(), (int) event.getY());
                if (position != INVALID_POSITION) {
                    Object at = getItemAtPosition(position);
                    // Rows that are not an ItemWrapper count as empty space.
                    if (at instanceof ItemWrapper) {
                        item = (ItemWrapper) at;
                    }
                }
            }
            ItemWrapper previous = hoveredItem;
            // Compared by identity, so moving within one item sends nothing.
            if (previous != item) {
                hoveredItem = item;
                if (previous != null) {
                    hoverListener.onMenuUpdated(previous.host, previous);
                }
                if (item != null) {
                    hoverListener.onMenuItemSelected(item.host, item);
                }
            }
        }
        return super.onHoverEvent(event);
    }
}
