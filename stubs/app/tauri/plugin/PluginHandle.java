// Stand-in for the Tauri Android library's PluginHandle: the host's record of one loaded plugin.
// The project only passes it along.
package app.tauri.plugin;

public class PluginHandle {
    public final Plugin instance;

    public PluginHandle(Plugin instance) {
        this.instance = instance;
    }
}
