package unnamed;

import android.os.Bundle;

import java.util.LinkedHashMap;

/**
 * The state of a SavedStateRegistry: its owner, the providers by key in the order registered, the
 * restored bundle, and whether the owner is in a state where recreation may still be asked for.
 */
public final class SavedStateHolder {
    public final ValueProvider owner;
    public final Object lock = new Object();
    public final LinkedHashMap providers = new LinkedHashMap();
    public boolean attached;
    public boolean restored;
    public Bundle restoredState;
    public boolean recreationAllowed = true;

    public SavedStateHolder(ValueProvider owner) {
        this.owner = owner;
    }

    /** Starts following the owner: recreation may be asked for between start and stop. */
    public void performAttach() {
        AppLifecycle lifecycle = owner.provide();
        if (lifecycle.currentState != LifecycleState.INITIALIZED) {
            throw new IllegalStateException("Restarter must be created only during owner's initialization stage");
        }
        lifecycle.addObserver((source, event) -> {
            if (event == LifecycleEvent.ON_START) {
                recreationAllowed = true;
            } else if (event == LifecycleEvent.ON_STOP) {
                recreationAllowed = false;
            }
        });
        attached = true;
    }
}
