/*
 * Acts as a lifecycle observer that reacts only to ON_CREATE. On that event it fetches the
 * OnBackInvokedDispatcher for the host activity, stores it on the shared DispatcherHolder, and
 * reapplies the holder's current callback state. Every other event is ignored.
 */
package unnamed;

import android.window.OnBackInvokedDispatcher;

public final class BackCallbackObserver implements LifecycleObserver {
    public final DispatcherHolder owner;

    public final HostActivity callback;

    public BackCallbackObserver(DispatcherHolder dispatcherOwner, HostActivity onBackPressedCallback) {
        this.owner = dispatcherOwner;
        this.callback = onBackPressedCallback;
    }

    @Override
    public final void onStateChanged(ValueProvider valueProvider, LifecycleEvent event) {
        if (event == LifecycleEvent.ON_CREATE) {
            OnBackInvokedDispatcher dispatcher = DispatcherFactory.getOnBackInvokedDispatcher(this.callback);
            DispatcherHolder dispatcherHolder = this.owner;
            dispatcherHolder.invokedDispatcher = dispatcher;
            // This runs after the dispatcher is stored, so the existing callback state is applied
            // with the new dispatcher already in place.
            dispatcherHolder.applyCallbackState(dispatcherHolder.callbackState);
        }
    }
}
