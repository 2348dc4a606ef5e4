package unnamed;

import app.tauri.plugin.PluginManager;

/**
 * Passes the plugin id, the value as a long and the message to
 * PluginManager.handlePluginResponse, then returns Unit.INSTANCE.
 */
public final class PluginCallback implements ComputeStep {
    public final int pluginId;

    public PluginCallback(int pluginId) {
        this.pluginId = pluginId;
    }

    @Override
    public final Object apply(Object value, Object message) {
        // The value must be a non-null Long and the message a String, or the casts throw.
        long longValue = (Long) value;
        String pluginMessage = (String) message;
        PluginManager.handlePluginResponse(this.pluginId, longValue, pluginMessage);
        return Unit.INSTANCE;
    }
}
