/*
 * Presents an ActionModeHost as a platform Menu and keeps one MenuItemWrapper per host item in the
 * items cache, so repeated lookups of the same item return the same wrapper object. Calls that
 * return items pass through wrap, which fills the cache on first sight. removeItem, removeGroup
 * and clear prune the cache before forwarding, which keeps it in step with the host. Submenus are
 * handed back exactly as the host returns them, without wrapping or caching.
 */
package unnamed;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;

import java.util.HashMap;

/**
 * Shows an ActionModeHost menu to platform code as a platform Menu: every call goes to the
 * wrapped menu, and its items come back as MenuItemWrappers.
 */
public final class MenuWrapper implements Menu {
    public final Context context;
    public final ActionModeHost menu;
    /**
     * Cache of wrappers keyed by the host's item, filled lazily by wrap and pruned on removal, so
     * the same wrapper is reused until its item leaves the menu.
     */
    private final HashMap<ItemWrapper, MenuItemWrapper> items = new HashMap<>();

    public MenuWrapper(Context context, ActionModeHost menu) {
        this.context = context;
        this.menu = menu;
    }

    /** One wrapper per item of the menu; other items are given back as they are. */
    private MenuItem wrap(MenuItem item) {
        // Null also fails instanceof, so a null result, such as findItem with no match, comes back
        // as null.
        if (!(item instanceof ItemWrapper)) {
            return item;
        }
        // Builds the wrapper only on first request; later calls for the same item return the
        // cached one.
        MenuItemWrapper wrapper = items.get(item);
        if (wrapper == null) {
            wrapper = new MenuItemWrapper(context, (ItemWrapper) item);
            items.put((ItemWrapper) item, wrapper);
        }
        return wrapper;
    }

    @Override
    public MenuItem add(CharSequence title) {
        return wrap(menu.add(title));
    }

    @Override
    public MenuItem add(int titleRes) {
        return wrap(menu.add(titleRes));
    }

    @Override
    public MenuItem add(int groupId, int itemId, int order, CharSequence title) {
        return wrap(menu.add(groupId, itemId, order, title));
    }

    @Override
    public MenuItem add(int groupId, int itemId, int order, int titleRes) {
        return wrap(menu.add(groupId, itemId, order, titleRes));
    }

    @Override
    public SubMenu addSubMenu(CharSequence title) {
        // Submenus are not wrapped, so their items bypass the cache.
        return menu.addSubMenu(title);
    }

    @Override
    public SubMenu addSubMenu(int titleRes) {
        return menu.addSubMenu(titleRes);
    }

    @Override
    public SubMenu addSubMenu(int groupId, int itemId, int order, CharSequence title) {
        return menu.addSubMenu(groupId, itemId, order, title);
    }

    @Override
    public SubMenu addSubMenu(int groupId, int itemId, int order, int titleRes) {
        return menu.addSubMenu(groupId, itemId, order, titleRes);
    }

    /**
     * The items added are also given back wrapped, in outSpecificItems.
     */
    @Override
    public int addIntentOptions(int groupId, int itemId, int order, ComponentName caller, Intent[] specifics,
            Intent intent, int flags, MenuItem[] outSpecificItems) {
        // A scratch array of the same length is made only when the caller supplied one; the host
        // fills it, then each slot is wrapped into the caller's array. With a length-3 array and
        // two added items, the third slot stays null because wrap passes null through.
        MenuItem[] added = outSpecificItems == null ? null : new MenuItem[outSpecificItems.length];
        int count = menu.addIntentOptions(groupId, itemId, order, caller, specifics, intent, flags, added);
        if (added != null) {
            for (int i = 0; i < added.length; i++) {
                outSpecificItems[i] = wrap(added[i]);
            }
        }
        return count;
    }

    @Override
    public void removeItem(int id) {
        // removeIf drops every cached item with this id, not just the first.
        items.keySet().removeIf(item -> item.getItemId() == id);
        menu.removeItem(id);
    }

    @Override
    public void removeGroup(int groupId) {
        // As with removeItem, every cached item in the group is dropped before the host removes
        // them.
        items.keySet().removeIf(item -> item.getGroupId() == groupId);
        menu.removeGroup(groupId);
    }

    @Override
    public void clear() {
        // Empties the cache so no wrapper outlives the cleared items.
        items.clear();
        menu.clear();
    }

    @Override
    public void setGroupCheckable(int group, boolean checkable, boolean exclusive) {
        menu.setGroupCheckable(group, checkable, exclusive);
    }

    @Override
    public void setGroupVisible(int group, boolean visible) {
        menu.setGroupVisible(group, visible);
    }

    @Override
    public void setGroupEnabled(int group, boolean enabled) {
        menu.setGroupEnabled(group, enabled);
    }

    @Override
    public boolean hasVisibleItems() {
        return menu.hasVisibleItems();
    }

    @Override
    public MenuItem findItem(int id) {
        return wrap(menu.findItem(id));
    }

    @Override
    public int size() {
        return menu.size();
    }

    @Override
    public MenuItem getItem(int index) {
        // The index is passed straight to the host, which decides what happens when it is out of
        // range.
        return wrap(menu.getItem(index));
    }

    @Override
    public void close() {
        menu.close();
    }

    @Override
    public boolean performShortcut(int keyCode, KeyEvent event, int flags) {
        return menu.performShortcut(keyCode, event, flags);
    }

    @Override
    public boolean isShortcutKey(int keyCode, KeyEvent event) {
        return menu.isShortcutKey(keyCode, event);
    }

    @Override
    public boolean performIdentifierAction(int id, int flags) {
        return menu.performIdentifierAction(id, flags);
    }

    @Override
    public void setQwertyMode(boolean isQwerty) {
        menu.setQwertyMode(isQwerty);
    }
}
