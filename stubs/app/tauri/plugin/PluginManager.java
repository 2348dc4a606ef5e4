// Stand-in for the Tauri Android library's PluginManager: the members that the project's copies
// of the library's lambdas name. The Rust side that receives plugin responses is not here.
package app.tauri.plugin;

public class PluginManager {
    /** Receives the result of a permission request made for a plugin. */
    public interface RequestPermissionsCallback {}

    /**
     * Hands a plugin's response for a callback id to the host. This stand-in has no Rust side to
     * hand it to, so the response ends here.
     */
    public static void handlePluginResponse(int pluginId, long callbackId, String data) {}
}
