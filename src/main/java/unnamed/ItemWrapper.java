package unnamed;

import android.view.MenuItem;

/**
 * An item of an ActionModeHost menu: the MenuItem calls are left to the concrete item, this
 * keeps the menu it belongs to (host) and its flag bits (32: shown as an action button).
 */
public abstract class ItemWrapper implements MenuItem {
    public ActionModeHost host;
    public int flags;

    public ItemWrapper() {
    }
}
