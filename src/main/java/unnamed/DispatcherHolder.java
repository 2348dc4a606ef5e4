package unnamed;

import android.window.OnBackInvokedCallback;
import android.window.OnBackInvokedDispatcher;

/**
 * Dispatches back presses: handle() runs the fallback, and a back callback is registered with
 * the window's dispatcher of back gestures while callbackState says one is wanted.
 */
public final class DispatcherHolder {
    public final Runnable fallback;
    public OnBackInvokedDispatcher invokedDispatcher;
    public boolean callbackState;
    private final OnBackInvokedCallback backCallback;
    private boolean registered;

    public DispatcherHolder(Runnable fallback) {
        this.fallback = fallback;
        this.backCallback = this::handle;
    }

    /**
     * Handles a back press with the fallback, when there is one.
     */
    public void handle() {
        if (fallback != null) {
            fallback.run();
        }
    }

    /**
     * Registers or unregisters the back callback so that it is registered exactly when wanted;
     * without a dispatcher only the wish is kept.
     */
    public void applyCallbackState(boolean wanted) {
        callbackState = wanted;
        OnBackInvokedDispatcher dispatcher = invokedDispatcher;
        if (dispatcher == null) {
            return;
        }
        if (wanted && !registered) {
            dispatcher.registerOnBackInvokedCallback(OnBackInvokedDispatcher.PRIORITY_DEFAULT, backCallback);
            registered = true;
        } else if (!wanted && registered) {
            dispatcher.unregisterOnBackInvokedCallback(backCallback);
            registered = false;
        }
    }
}
