/*
 * Forwards menu-item expand and collapse callbacks to a wrapped listener, first passing each
 * incoming MenuItem through itemMapper.map so the listener receives the mapped item, and returns
 * the listener's boolean unchanged.
 */
package unnamed;

import android.view.MenuItem;

public final class ActionExpandListenerWrapper implements MenuItem.OnActionExpandListener {
    public final MenuItemWrapper itemMapper;
    public final MenuItem.OnActionExpandListener listener;

    public ActionExpandListenerWrapper(MenuItemWrapper mapper, MenuItem.OnActionExpandListener listener) {
        this.itemMapper = mapper;
        this.listener = listener;
    }

    @Override
    public boolean onMenuItemActionCollapse(MenuItem item) {
        return listener.onMenuItemActionCollapse(itemMapper.map(item));
    }

    @Override
    public boolean onMenuItemActionExpand(MenuItem item) {
        return listener.onMenuItemActionExpand(itemMapper.map(item));
    }
}
