package unnamed;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

/**
 * The list of a popup. It can take touch events forwarded from the popup's anchor, so that one
 * drag opens the popup and picks an item.
 */
public class PopupListView extends ListView {
    /** Whether the list takes focus as if its window had it, though popups rarely get it. */
    public final boolean hijackFocus;
    private View pressedChild;

    public PopupListView(Context context, boolean hijackFocus) {
        super(context, null, android.R.attr.dropDownListViewStyle);
        this.hijackFocus = hijackFocus;
        setCacheColorHint(0);
    }

    @Override
    public boolean hasWindowFocus() {
        return hijackFocus || super.hasWindowFocus();
    }

    @Override
    public boolean isFocused() {
        return hijackFocus || super.isFocused();
    }

    @Override
    public boolean hasFocus() {
        return hijackFocus || super.hasFocus();
    }

    /**
     * Handles an event forwarded from the anchor, in this list's coordinates: the item under the
     * pointer shows pressed, and lifting the pointer over it clicks it. Returns whether the
     * pointer is over an item, which keeps the forwarding going.
     */
    public boolean onForwardedEvent(MotionEvent event, int activePointerId) {
        int action = event.getActionMasked();
        if (action != MotionEvent.ACTION_MOVE && action != MotionEvent.ACTION_UP) {
            clearPressed();
            return false;
        }
        int index = event.findPointerIndex(activePointerId);
        if (index < 0) {
            clearPressed();
            return false;
        }
        int position = pointToPosition((int) event.getX(index), (int) event.getY(index));
        if (position == INVALID_POSITION) {
            clearPressed();
            return false;
        }
        View child = getChildAt(position - getFirstVisiblePosition());
        if (child != pressedChild) {
            clearPressed();
            pressedChild = child;
        }
        if (child != null) {
            setSelection(position);
            child.setPressed(action == MotionEvent.ACTION_MOVE);
        }
        if (action == MotionEvent.ACTION_UP) {
            performItemClick(child, position, getItemIdAtPosition(position));
            clearPressed();
        }
        return true;
    }

    private void clearPressed() {
        if (pressedChild != null) {
            pressedChild.setPressed(false);
            pressedChild = null;
        }
    }
}
