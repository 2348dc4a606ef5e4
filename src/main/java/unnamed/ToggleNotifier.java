/*
 * Keeps an enabled flag and one optional StateListener. setEnabled stores the flag and then calls
 * that listener, even when the value did not change.
 */
package unnamed;

import java.util.concurrent.CopyOnWriteArrayList;

public abstract class ToggleNotifier {
    public final CopyOnWriteArrayList listeners = new CopyOnWriteArrayList();
    public boolean enabled;
    public StateListener listener;

    public ToggleNotifier(boolean initiallyEnabled) {
        this.enabled = initiallyEnabled;
    }

    public final void setEnabled(boolean enabled) {
        this.enabled = enabled;
        // The field is read once so the null check and the call use the same listener.
        StateListener listener = this.listener;
        if (listener != null) {
            listener.invoke();
        }
    }

    public abstract void onStateChanged();
}
