/*
 * Back-press callback that hands the event to its navigator. If the navigator's config is
 * disabled, it calls the fallback handler and stops, leaving busy set. Otherwise it clears busy,
 * marks the navigator running, moves the top history entry into the pending lists and dispatches
 * them. It then refreshes and drops null values from the fragment store buffer.
 */
package unnamed;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

public final class BackCallback extends ToggleNotifier {
    public final Navigator navigator;

    public BackCallback(Navigator navigator) {
        super(false);
        this.navigator = navigator;
    }

    @Override
    public final void onStateChanged() {
        Navigator navigator = this.navigator;
        navigator.setBusy(true);
        if (!navigator.config.enabled) {
            navigator.fallback.handle();
            return;
        }
        navigator.setBusy(false);
        navigator.setRunning(true);
        ArrayList arrayList = navigator.pending;
        ArrayList arrayList2 = navigator.pendingFlags;
        ArrayList history = navigator.history;
        // Index of the topmost history entry, or -1 when the history is empty.
        int last;
        if (history != null && !history.isEmpty()) {
            last = navigator.history.size() - 1;
        } else {
            last = -1;
        }
        if (last >= 0) {
            // Since last is size minus one, this loop runs once: with three entries, index 2 is
            // removed and queued with a TRUE flag, and indices 0 and 1 stay.
            for (int i = navigator.history.size() - 1; i >= last; i--) {
                arrayList.add((BackStackEntry) navigator.history.remove(i));
                arrayList2.add(Boolean.TRUE);
            }
            navigator.dirty = true;
            // endDispatch sits in finally, so it runs even when dispatch throws.
            try {
                navigator.dispatch(navigator.pending, navigator.pendingFlags);
            } finally {
                navigator.endDispatch();
            }
        }
        navigator.refresh();
        ((HashMap) navigator.fragmentStore.buffer).values().removeAll(Collections.singleton(null));
    }
}
