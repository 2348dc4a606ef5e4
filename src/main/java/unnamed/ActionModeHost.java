package unnamed;

import android.view.Menu;

/**
 * The menu of an action mode or panel (the menu builder): the Menu calls are left to the concrete
 * menu, this keeps the state its popups and item wrappers change.
 */
public abstract class ActionModeHost implements Menu {
    /** Set when the visible items must be worked out again before the menu is next shown. */
    public boolean dirty;
    private boolean closing;

    public ActionModeHost() {
    }

    /**
     * Notes that the items changed; a change of structure (items shown, hidden, added or
     * removed) also makes the visible items stale.
     */
    public void refresh(boolean structureChanged) {
        if (structureChanged) {
            dirty = true;
        }
    }

    /**
     * Closes the menu once, even when closing it calls back here; allMenusAreClosing says that
     * the menus it was opened from close too.
     */
    public void finish(boolean allMenusAreClosing) {
        if (closing) {
            return;
        }
        closing = true;
        try {
            close();
        } finally {
            closing = false;
        }
    }
}
