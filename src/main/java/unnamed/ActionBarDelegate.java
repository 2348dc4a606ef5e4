package unnamed;

import android.os.Build;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.PopupWindow;

/**
 * The appcompat delegate of one window: its sub-decor, the action mode with its view, popup and
 * fade animation, and the menus of its panels by feature id.
 */
public class ActionBarDelegate {
    public final Window window;
    public ViewGroup subDecor;
    public boolean subDecorInstalled;
    public ActionModeBase actionMode;
    public View actionModeView;
    public PopupWindow actionModePopup;
    /** Shows the action mode popup once the window is laid out. */
    public final Runnable showActionModePopup;
    public ViewAnimation fadeAnim;
    /** Set while an invalidation of the panel menus is posted. */
    public boolean menuInvalidatePosted;
    /** Bits (1 << featureId) of the panel menus waiting to be invalidated. */
    public int pendingMenuFeatures;
    /** The menus of the window's panels, by feature id. */
    public final SparseArray<ActionModeHost> panels = new SparseArray<>();
    /** Finishes the action mode on back while one is showing (API 33 and above). */
    private final DispatcherHolder backHandler = new DispatcherHolder(() -> {
        if (actionMode != null) {
            actionMode.finish();
        }
    });

    public ActionBarDelegate(Window window) {
        this.window = window;
        this.showActionModePopup = new PopupRunnable(this, (byte) 1);
    }

    /**
     * Requests a window feature (1: no title) before the content is set up.
     */
    public boolean requestWindowFeature(int featureId) {
        return window.requestFeature(featureId);
    }

    /**
     * Registers the back callback exactly while an action mode shows.
     */
    public void refreshState() {
        if (Build.VERSION.SDK_INT < 33) {
            return;
        }
        backHandler.invokedDispatcher = window.getOnBackInvokedDispatcher();
        backHandler.applyCallbackState(actionMode != null);
    }

    /**
     * Back, released, finishes the action mode when one shows; returns whether the key was used.
     */
    public boolean handleKeyEvent(KeyEvent event) {
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP
                && actionMode != null) {
            actionMode.finish();
            return true;
        }
        return false;
    }

    /** The menu of the panel for featureId, or null when it has none. */
    public ActionModeHost panelFor(int featureId) {
        return panels.get(featureId);
    }

    /** Closes the panel's menu; a null panel is ignored. */
    public void closePanel(ActionModeHost panel, boolean allMenusAreClosing) {
        if (panel != null) {
            panel.finish(allMenusAreClosing);
        }
    }

    /** Marks the panel's menu stale, so its items are worked out again before it next shows. */
    public void invalidatePanelMenu(int featureId) {
        ActionModeHost menu = panelFor(featureId);
        if (menu != null) {
            menu.dirty = true;
            menu.refresh(true);
        }
    }
}
