package unnamed;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * JSON reading helpers (the key set of an object, the objects of an array held under a key) and
 * small text joins.
 */
public final class JsonKeys {
    private JsonKeys() {
    }

    /** The object's keys in order. */
    public static Set<String> keySet(JSONObject object) {
        LinkedHashSet<String> keys = new LinkedHashSet<>();
        Iterator<String> iterator = object.keys();
        while (iterator.hasNext()) {
            keys.add(iterator.next());
        }
        return keys;
    }

    public static Set<String> keysOf(JSONObject object) {
        return keySet(object);
    }

    /**
     * The objects of the array under key, in order; a missing key gives an empty list and an
     * element that is not an object fails.
     */
    public static ArrayList<JSONObject> objectList(String key, JSONObject object) {
        JSONArray array = object.optJSONArray(key);
        return array == null ? new ArrayList<>() : Check.toList(array);
    }

    public static ArrayList<JSONObject> getArray(String key, JSONObject object) {
        return objectList(key, object);
    }

    public static List<JSONObject> objectsAt(String key, JSONObject object) {
        return objectList(key, object);
    }

    /** start, then middle, then end as one string. */
    public static String concat(CharSequence start, String middle, String end) {
        return new StringBuilder(start).append(middle).append(end).toString();
    }

    /** The class name between the text already in prefix and suffix. */
    public static String describeClass(Class type, StringBuilder prefix, String suffix) {
        return prefix.append(type.getName()).append(suffix).toString();
    }
}
