package unnamed;

import java.util.ArrayList;

/**
 * The fragment manager: its fragment store, its back stack (history) and the pops of it that
 * are pending, and the back callback (config) that is enabled while there is something to pop.
 * A back press with the callback disabled goes to the fallback dispatcher.
 */
public class Navigator {
    public FragmentFactory factory = new FragmentFactory();
    /** The fragment store: added fragments (executor) and active fragments by id (buffer). */
    public final CallDispatcher fragmentStore = new CallDispatcher((byte) 4);
    public final ArrayList history = new ArrayList();
    public final ArrayList pending = new ArrayList();
    public final ArrayList pendingFlags = new ArrayList();
    public ToggleNotifier config;
    public DispatcherHolder fallback;
    public boolean dirty;
    private boolean busy;
    private boolean running;

    public Navigator() {
    }

    /**
     * The most recently added fragment that is still there, or null; callers ignore the result.
     */
    public Fragment findFragmentById() {
        ArrayList added = (ArrayList) fragmentStore.executor;
        for (int i = added.size() - 1; i >= 0; i--) {
            Object fragment = added.get(i);
            if (fragment instanceof Fragment) {
                return (Fragment) fragment;
            }
        }
        return null;
    }

    /** Marks whether pending actions are being run. */
    public void setBusy(boolean busy) {
        this.busy = busy;
    }

    /** Marks whether back stack records are being executed. */
    public void setRunning(boolean running) {
        this.running = running;
    }

    /**
     * Executes the records; a record whose flag is TRUE is a pop, and is no longer in the
     * history, any other goes on top of it.
     */
    public void dispatch(ArrayList records, ArrayList isPop) {
        for (int i = 0; i < records.size(); i++) {
            if (!Boolean.TRUE.equals(isPop.get(i)) && !history.contains(records.get(i))) {
                history.add(records.get(i));
            }
        }
    }

    /** Ends an execution: the pending records are done. */
    public void endDispatch() {
        running = false;
        dirty = false;
        pending.clear();
        pendingFlags.clear();
    }

    /** Enables the back callback exactly while the back stack has an entry. */
    public void refresh() {
        if (config != null) {
            config.setEnabled(!history.isEmpty());
        }
    }
}
