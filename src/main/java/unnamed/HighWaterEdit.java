package unnamed;

import org.json.JSONObject;

/**
 * Store edit that raises account.highWater to the given time; the mark never goes down. kind is
 * the lambda's tag and is not read.
 */
public final class HighWaterEdit implements Function {
    public final byte kind;
    public final long time;

    public HighWaterEdit(byte kind, long time) {
        this.kind = kind;
        this.time = time;
    }

    @Override
    public Object apply(Object input) {
        try {
            JSONObject account = ((JSONObject) input).getJSONObject("account");
            account.put("highWater", Math.max(account.optLong("highWater"), time));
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
