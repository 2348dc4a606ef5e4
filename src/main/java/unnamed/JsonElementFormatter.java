package unnamed;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Formats one member of a JSON value for the canonical JSON of SyncUtils and CloudSync: kind 0
 * maps an object key to its quoted name, a colon and the canonical value; kind 1 maps an array
 * index to the canonical element.
 */
public final class JsonElementFormatter implements Function {
    public final Object value;
    public final byte kind;

    public JsonElementFormatter(Object value, byte kind) {
        this.value = value;
        this.kind = kind;
    }

    @Override
    public Object apply(Object input) {
        try {
            if (kind == 0) {
                String key = (String) input;
                return JSONObject.quote(key) + ":" + SyncUtils.canonicalJson(((JSONObject) value).get(key));
            }
            return SyncUtils.canonicalJson(((JSONArray) value).get(((Number) input).intValue()));
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    // Rethrows the checked JSON and I/O exceptions without declaring them.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
