package unnamed;

import java.lang.annotation.Annotation;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Two things share this name. As a class it is the base of the annotation collectors: each adds
 * an annotation by type and hands out its set as a map or a lookup. Its static members hold the
 * AI profile rules of the store (the version-2 container {version, selectedId, profiles}, built
 * also from the legacy single "ai" profile), a deep JSON merge, and Kotlin's char helpers.
 */
public abstract class JsonMerger {
    public abstract JsonMerger withAnnotation(Annotation annotation);

    public abstract TaggedHolder toMap();

    public abstract AnnotationHolder toEntryArray();

    /** True when an annotation of the same type is held. */
    public abstract boolean matches(Annotation annotation);

    /** The collected annotations as a map. */
    public TaggedHolder build() {
        return toMap();
    }

    /**
     * A copy of the store's AI profile container. A store with only the legacy "ai" profile gets a
     * container holding it, selected, with a stable id derived from its content when it has none;
     * a store with neither gets an empty container.
     */
    public static JSONObject normalizeProfiles(JSONObject settings) throws JSONException {
        JSONObject stored = settings.optJSONObject("aiProfiles");
        if (stored != null) {
            JSONObject container = new JSONObject(stored.toString()).put("version", 2);
            if (container.optJSONArray("profiles") == null) {
                container.put("profiles", new JSONArray());
            }
            return container;
        }
        JSONArray profiles = new JSONArray();
        String selectedId = null;
        JSONObject legacy = settings.optJSONObject("ai");
        if (legacy != null) {
            JSONObject profile = new JSONObject(legacy.toString());
            String id = profile.optString("id");
            if (id.length() == 0) {
                id = UUID.nameUUIDFromBytes(legacy.toString().getBytes(StandardCharsets.UTF_8)).toString();
            }
            profile.put("id", id);
            if (PathUtils.isBlank(profile.optString("name"))) {
                profile.put("name", "默认配置");
            }
            profiles.put(profile);
            selectedId = id;
        }
        return SyncUtils.buildJsonObject(new KeyValuePair("version", 2), new KeyValuePair("selectedId", selectedId),
                new KeyValuePair("profiles", profiles));
    }

    /**
     * The profile with this id, or null. A null id means the selected profile, else the first one.
     */
    public static JSONObject findProfile(String id, JSONObject container) throws JSONException {
        JSONArray profiles = container.optJSONArray("profiles");
        if (profiles == null || profiles.length() == 0) {
            return null;
        }
        String wanted = id != null ? id : container.optString("selectedId");
        for (int i = 0; i < profiles.length(); i++) {
            JSONObject profile = profiles.getJSONObject(i);
            if (profile.optString("id").equals(wanted)) {
                return profile;
            }
        }
        return id == null ? profiles.getJSONObject(0) : null;
    }

    /**
     * The stored profile with existingId (if any) with profile's fields laid over it. A blank or
     * missing apiKey keeps the stored key. The result needs a base URL and a model.
     */
    public static JSONObject mergeProfile(String existingId, JSONObject container, JSONObject profile) throws JSONException {
        JSONObject existing = existingId == null ? null : findProfile(existingId, container);
        JSONObject merged = merge(null, existing != null ? existing : new JSONObject(), profile);
        if (existing != null && PathUtils.isBlank(profile.optString("apiKey"))) {
            merged.put("apiKey", existing.opt("apiKey"));
        }
        SyncUtils.checkInput(!PathUtils.isBlank(SyncUtils.getBoundedString(merged, "baseUrl", 4096))
                && !PathUtils.isBlank(SyncUtils.getBoundedString(merged, "model", 4096)));
        return merged;
    }

    /**
     * A deep merge into target (a new object when null): first's fields, then second's over them;
     * where both hold objects under one key, those are merged the same way. The inputs are not
     * changed.
     */
    public static JSONObject merge(JSONObject target, JSONObject first, JSONObject second) throws JSONException {
        JSONObject result = target != null ? target : new JSONObject();
        for (JSONObject source : new JSONObject[]{first, second}) {
            Iterator<String> keys = source.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                Object value = source.get(key);
                Object current = result.opt(key);
                if (value instanceof JSONObject && current instanceof JSONObject) {
                    result.put(key, merge(null, (JSONObject) current, (JSONObject) value));
                } else if (value instanceof JSONObject || value instanceof JSONArray) {
                    result.put(key, value instanceof JSONObject ? new JSONObject(value.toString()) : new JSONArray(value.toString()));
                } else {
                    result.put(key, value);
                }
            }
        }
        return result;
    }

    /** The radix, when it lies in 2..36. */
    public static int checkRadix(int radix) {
        if (radix < Character.MIN_RADIX || radix > Character.MAX_RADIX) {
            throw new IllegalArgumentException("radix " + radix + " was not in valid range 2..36");
        }
        return radix;
    }

    /** The value of one hexadecimal digit. */
    public static int hexDigit(char c) {
        int digit = Character.digit(c, 16);
        if (digit < 0) {
            throw new IllegalArgumentException("Unexpected hex digit: " + c);
        }
        return digit;
    }

    public static boolean isWhitespace(char c) {
        return Character.isWhitespace(c) || Character.isSpaceChar(c);
    }
}
