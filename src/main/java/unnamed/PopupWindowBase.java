package unnamed;

import android.content.Context;
import android.view.Gravity;
import android.view.View;

/**
 * Opens a menu in a popup anchored to a view. The popup itself (tracker) is made by the
 * subclass that shows it; cache is the callback handed to it.
 */
public class PopupWindowBase {
    public final Context context;
    public final ActionModeHost menu;
    public final boolean overflowOnly;
    public final int popupStyleAttr;
    public final int popupStyleRes;
    public View anchor;
    public int gravity = Gravity.START;
    public TaggedHolder cache;
    public LayoutOwner tracker;

    public PopupWindowBase(Context context, ActionModeHost menu, View anchor, boolean overflowOnly,
            int popupStyleAttr, int popupStyleRes) {
        this.context = context;
        this.menu = menu;
        this.anchor = anchor;
        this.overflowOnly = overflowOnly;
        this.popupStyleAttr = popupStyleAttr;
        this.popupStyleRes = popupStyleRes;
    }

    /**
     * Closes the popup when it is showing.
     */
    public void dismiss() {
        LayoutOwner popup = tracker;
        if (popup != null && popup.isShowing()) {
            popup.dismiss();
        }
    }
}
