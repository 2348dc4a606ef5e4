package unnamed;

/**
 * Builds one key-value pair for SyncUtils.buildJsonObject; the value comes first, the key second.
 */
public final class JsonPairs {
    private JsonPairs() {
    }

    public static KeyValuePair of(Object value, String key) {
        return new KeyValuePair(key, value);
    }
}
