/*
 * Extends the list popup so its list view is a HoverListView with this window as its hover
 * listener, and forwards menu item selection and update events to an optional callback. A static
 * initializer looks up PopupWindow's hidden setTouchModal(boolean) by reflection once, only on API
 * level 28 and below.
 */
package unnamed;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MenuItem;
import android.widget.PopupWindow;

import java.lang.reflect.Method;

public final class MenuPopupWindow extends ListPopup implements MenuCallback {

  /**
   * Null above API 28 or when the lookup fails, so any use has to check for null first.
   */
  public static final Method SET_TOUCH_MODAL_METHOD;

  public Callback callback;

  public MenuPopupWindow(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
    super(context, attrs, defStyleAttr, defStyleRes);
  }

  @Override
  public final PopupListView createListView(Context context, boolean hover) {
    HoverListView view = new HoverListView(context, hover);
    view.setHoverListener(this);
    return view;
  }

  @Override
  public final void onMenuItemSelected(ActionModeHost host, MenuItem item) {
    // With no callback set, the event is silently dropped.
    if (callback != null) {
      callback.onItemSelected(host, item);
    }
  }

  @Override
  public final void onMenuUpdated(ActionModeHost host, MenuItem menu) {
    if (callback != null) {
      callback.onItemUpdated(host, menu);
    }
  }

  static {
    Method method = null;
    if (Build.VERSION.SDK_INT <= 28) {
      try {
        method = PopupWindow.class.getDeclaredMethod("setTouchModal", Boolean.TYPE);
      } catch (NoSuchMethodException e) {
        Log.i("MenuPopupWindow", "Could not find method setTouchModal() on PopupWindow. Oh well.");
      }
    }
    SET_TOUCH_MODAL_METHOD = method;
  }
}
