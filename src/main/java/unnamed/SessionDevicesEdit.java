package unnamed;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Store edit that replaces account.session.devices with the device list of a revoke reply; a
 * reply without a list leaves the stored one. kind is the lambda's tag and is not read.
 */
public final class SessionDevicesEdit implements Function {
    public final JSONObject reply;
    public final byte kind;

    public SessionDevicesEdit(JSONObject reply, byte kind) {
        this.reply = reply;
        this.kind = kind;
    }

    @Override
    public Object apply(Object input) {
        try {
            JSONObject state = (JSONObject) input;
            JSONArray devices = reply.optJSONArray("devices");
            if (devices != null) {
                state.getJSONObject("account").getJSONObject("session").put("devices", devices);
            }
            return Unit.INSTANCE;
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    // Rethrows the checked JSON exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
