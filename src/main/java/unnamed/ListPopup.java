package unnamed;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.PopupWindow;

/**
 * A popup window that shows a list. Subclasses choose the list it shows with createListView.
 */
public class ListPopup implements PopupHelper {
    public final Context context;
    public final PopupWindow popup;
    public PopupListView listView;

    public ListPopup(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        this.context = context;
        this.popup = new PopupWindow(context, attrs, defStyleAttr, defStyleRes);
    }

    /**
     * Makes the list to show; hijackFocus is true when the popup is not focusable.
     */
    public PopupListView createListView(Context context, boolean hijackFocus) {
        return new PopupListView(context, hijackFocus);
    }

    @Override
    public boolean isShowing() {
        return popup.isShowing();
    }

    /**
     * Closes the popup and lets go of its list.
     */
    @Override
    public void dismiss() {
        popup.dismiss();
        popup.setContentView(null);
        listView = null;
    }

    @Override
    public PopupListView getListView() {
        return listView;
    }
}
