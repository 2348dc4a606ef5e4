package unnamed;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Null-safe equality and the objects of a JSON array (Kotlin helpers used by the cloud sync).
 */
public final class HostJson {
    private HostJson() {
    }

    public static boolean equal(Object first, Object second) {
        return first == null ? second == null : first.equals(second);
    }

    public static ArrayList<JSONObject> toList(JSONArray array) {
        return Check.toList(array);
    }
}
