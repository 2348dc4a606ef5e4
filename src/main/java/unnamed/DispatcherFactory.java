package unnamed;

import android.app.Activity;
import android.window.OnBackInvokedDispatcher;

/**
 * Gets an activity's dispatcher of back gestures (API 33 and above).
 */
public final class DispatcherFactory {
    private DispatcherFactory() {
    }

    public static OnBackInvokedDispatcher getOnBackInvokedDispatcher(Activity activity) {
        return activity.getOnBackInvokedDispatcher();
    }
}
