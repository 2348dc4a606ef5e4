package unnamed;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Maps a key or index to the canonical JSON text of that entry.
 */
public final class JsonEntryMapper
implements Function {
    public final byte kind; // 0 = by key (string), otherwise by index (int)
    public final Object source; // the JSONObject or JSONArray the entries are read from

    public JsonEntryMapper(Object source, byte variant) {
        this.kind = variant;
        this.source = source;
    }

    @Override
    public final Object apply(Object arg) {
        try {
            switch (this.kind) {
                case 0: {
                    String key = (String) arg;
                    // Yields the quoted key, a colon, and then the canonical text of the value.
                    return JSONObject.quote(key) + ":" + SyncUtils.canonicalJson(((JSONObject) this.source).get(key));
                }
                default: {
                    int index = (Integer) arg;
                    return SyncUtils.canonicalJson(((JSONArray) this.source).get(index));
                }
            }
        } catch (Throwable failure) {
            // JSONException for a missing key or an out-of-range index propagates unchanged.
            throw sneakyThrow(failure);
        }
    }

    // rethrows checked exceptions such as JSONException without declaring them
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
