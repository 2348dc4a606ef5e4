package unnamed;

import org.json.JSONObject;

/**
 * The AI assistant's tools on a connected server: channel is the editor service that opens and
 * saves files for the AI; invoke runs the plugin's remote tool for a run's target.
 */
public final class ToolHost {
    public final DispatchHolder channel;
    public final ComputeStep tool;

    public ToolHost(DispatchHolder channel, ComputeStep tool) {
        this.channel = channel;
        this.tool = tool;
    }

    /**
     * Runs the tool with the target request; check tells the tool whether the run is still
     * current and throws when it is not.
     */
    public JSONObject invoke(JSONObject target, SessionCallback check) {
        try {
            return (JSONObject) tool.apply(target, check);
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    // Rethrows the tool's checked exceptions without declaring them.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
