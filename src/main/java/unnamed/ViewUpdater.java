package unnamed;

import android.view.View;

/**
 * View helpers of the action mode code.
 */
public final class ViewUpdater {
    private ViewUpdater() {
    }

    /**
     * Asks for the window insets to be dispatched to the view again; a null view is ignored.
     */
    public static void refresh(View view) {
        if (view != null) {
            view.requestApplyInsets();
        }
    }
}
