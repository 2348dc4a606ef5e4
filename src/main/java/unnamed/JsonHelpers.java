package unnamed;

import java.util.Set;

import org.json.JSONObject;

/**
 * The key set of a JSON object, and a class name set into a message.
 */
public final class JsonHelpers {
    private JsonHelpers() {
    }

    public static Set<String> keySet(JSONObject object) {
        return JsonKeys.keySet(object);
    }

    public static String describeClass(Class type, StringBuilder prefix, String suffix) {
        return JsonKeys.describeClass(type, prefix, suffix);
    }
}
