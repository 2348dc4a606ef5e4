package unnamed;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Store edit of the AI profiles: kind 2 selects the profile with the id, which must exist; kind 3
 * deletes it, and a selection of the deleted profile moves to the first one left. Either way the
 * profiles are written in the version 2 form and the legacy "ai" key goes.
 */
public final class ConfigUpdate implements Function {
    public final String id;
    public final byte kind;

    public ConfigUpdate(String id, byte kind) {
        this.id = id;
        this.kind = kind;
    }

    @Override
    public Object apply(Object input) {
        try {
            JSONObject settings = (JSONObject) input;
            JSONObject profiles = JsonMerger.normalizeProfiles(settings);
            ArrayList<JSONObject> list = JsonKeys.objectList("profiles", profiles);
            JSONObject found = null;
            for (JSONObject profile : list) {
                if (Check.areEqual(profile.optString("id"), id)) {
                    found = profile;
                    break;
                }
            }
            Object selectedId = profiles.opt("selectedId");
            if (kind == 2) {
                if (found == null) {
                    ErrorReporter.report("AI_PROFILE_MISSING", "这套 AI 配置已不存在，请重新选择。");
                    return null;
                }
                selectedId = id;
            } else {
                list.remove(found);
                if (Check.areEqual(selectedId, id)) {
                    selectedId = list.isEmpty() ? null : list.get(0).getString("id");
                }
            }
            settings.put("aiProfiles", SyncUtils.buildJsonObject(
                    new KeyValuePair("version", 2),
                    new KeyValuePair("selectedId", selectedId),
                    new KeyValuePair("profiles", new JSONArray(list))));
            settings.remove("ai");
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
