/*
 * Single Function whose kind byte selects its behaviour, with target and highWater captured when
 * it is built. Kinds 0 and 1 store a session into the account of a state JSON object and keep the
 * larger high-water mark. Any other kind sends the input string on a channel. Every exception is
 * rethrown unchecked.
 */
package unnamed;

import app.tauri.plugin.ChannelDeserializer;

import org.json.JSONObject;

public final class ResultTransformer implements Function {
    public final byte kind;
    public final Object target;
    public final long highWater;

    public ResultTransformer(Object target, long highWater, byte kind) {
        this.kind = kind;
        this.target = target;
        this.highWater = highWater;
    }

    @Override
    public Object apply(Object input) {
        try {
            byte kind = this.kind;
            Object unit = Unit.INSTANCE;
            long highWater = this.highWater;
            Object target = this.target;
            switch (kind) {
                case 0: {
                    JSONObject session = (JSONObject) target;
                    JSONObject state = (JSONObject) input;
                    JSONObject account = state.getJSONObject("account");
                    // optLong gives 0 for a missing highWater, and Math.max never lowers the
                    // stored value: a stored 120 with a given 100 stays 120. getJSONObject throws
                    // if the state has no account.
                    account.put("session", session).put("highWater", Math.max(account.optLong("highWater"), highWater));
                    return unit;
                }

                case 1: {
                    JSONObject session = (JSONObject) target;
                    JSONObject state = (JSONObject) input;
                    JSONObject account = state.getJSONObject("account");
                    account.put("session", session).put("highWater", Math.max(account.optLong("highWater"), highWater));
                    return unit;
                }

                default:
                    // The input must be a String and the target a ChannelDeserializer for this
                    // kind.
                    return ChannelDeserializer.send((ChannelDeserializer) target, highWater, (String) input);
            }
        } catch (Throwable e) {
            // Checked exceptions such as JSONException escape unchanged through apply, which does
            // not declare them.
            throw sneakyThrow(e);
        }
    }

    // Rethrows checked exceptions without declaring them.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased at runtime, so the original exception is thrown as is; the
        // return type only lets callers write throw.
        throw (T) thrown;
    }
}
