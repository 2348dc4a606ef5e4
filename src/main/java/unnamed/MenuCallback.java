/*
 * Callbacks that pass an action mode host together with a menu item.
 */
package unnamed;

import android.view.MenuItem;

public interface MenuCallback {
    void onMenuUpdated(ActionModeHost host, MenuItem state);
    void onMenuItemSelected(ActionModeHost host, MenuItem item);
}
