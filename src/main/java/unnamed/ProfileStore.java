package unnamed;

import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The workbench store's index of AI profile secrets: profile id to a pair of the id and its
 * API key (null when none is stored), rebuilt from each store that is loaded or saved.
 */
public final class ProfileStore {
    public final byte kind;
    public final boolean marker;
    /** Replaced as a whole, never changed in place, so readers need no lock. */
    public volatile Object entries;

    public ProfileStore(byte kind, boolean marker) {
        this.kind = kind;
        this.marker = marker;
    }

    public void index(JSONObject store) throws JSONException {
        JSONArray profiles = JsonMerger.normalizeProfiles(store).getJSONArray("profiles");
        Map<String, KeyValuePair> map = new LinkedHashMap<>();
        for (int i = 0; i < profiles.length(); i++) {
            JSONObject profile = profiles.getJSONObject(i);
            String id = profile.getString("id");
            map.put(id, new KeyValuePair(id, profile.has("apiKey") ? profile.getString("apiKey") : null));
        }
        entries = map;
    }
}
