/*
 * Implements the plugin manager's permission-request callback by pairing a plugin handle with the
 * invocation that asked for permissions. It stores both in final fields and declares no methods of
 * its own.
 */
package unnamed;

import app.tauri.plugin.Invoke;
import app.tauri.plugin.PluginHandle;
import app.tauri.plugin.PluginManager;

public final class PermissionRequestCallback implements PluginManager.RequestPermissionsCallback {
    public final Invoke invoke;
    public final PluginHandle handle;

    public PermissionRequestCallback(PluginHandle handle, Invoke invoke) {
        this.handle = handle;
        this.invoke = invoke;
    }
}
