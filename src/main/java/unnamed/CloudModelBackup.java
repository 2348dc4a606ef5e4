/*
 * Converts cloud model settings between a full stored form and a small backup form, and checks a
 * backup array before it is accepted. stripForBackup keeps only the five REQUIRED_FIELDS and
 * encodes the protocol in the baseUrl path. normalize reads the protocol back from that path and
 * rebuilds the full object with fixed authentication and permission values. validateBackup checks
 * the count, keys, id and name of each entry, then runs normalize on it.
 */
package unnamed;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class CloudModelBackup {
    public static final Set<String> REQUIRED_FIELDS = CollectionBase.setOf(new String[]{"id", "name", "baseUrl", "model", "apiKey"});

    public static JSONObject normalize(JSONObject model) throws URISyntaxException, JSONException {
        // A malformed baseUrl throws URISyntaxException here. validateBackup relies on this to
        // reject an entry.
        URI uri = new URI(model.getString("baseUrl"));
        String path = PathUtils.trimEnd(uri.getPath(), '/');
        // The protocol is derived from the endpoint the base URL points to
        String protocol = PathChecks.endsWith(path, "/chat/completions") ? "chat" : path.endsWith("/responses") ? "responses" : path.endsWith("/messages") || Check.areEqual(uri.getHost(), "api.anthropic.com") ? "anthropic" : "chat";
        JSONObject template = SyncUtils.buildJsonObject(new KeyValuePair[]{new KeyValuePair("profiles", new JSONArray())});
        // The model is copied through toString so the puts do not change the caller's object. id
        // and name are written last, after the merge, so they come from the original model.
        JSONObject normalized = JsonMerger.merge(null, template, new JSONObject(model.toString()).put("protocol", protocol).put("authentication", "auto").put("permissionMode", "full")).put("id", model.getString("id")).put("name", model.getString("name"));
        return normalized;
    }

    public static JSONObject stripForBackup(JSONObject model) throws JSONException {
        JSONObject stripped = new JSONObject();
        Iterator it = REQUIRED_FIELDS.iterator();
        while (it.hasNext()) {
            String field = (String) it.next();
            // model.get throws JSONException if any required field is missing. Fields outside the
            // set are dropped.
            stripped.put(field, model.get(field));
        }
        String baseUrl = PathUtils.trimEnd(model.getString("baseUrl"), '/');
        String protocol = model.optString("protocol");
        String suffix = Check.areEqual(protocol, "responses") ? "/responses" : Check.areEqual(protocol, "anthropic") ? "/messages" : "";
        // The suffix is added only if it is not already there, so normalize can recover the
        // protocol from the path. For "chat" or a missing protocol the suffix is empty, and the
        // trimmed baseUrl is kept either way.
        JSONObject result = stripped.put("baseUrl", PathChecks.endsWith(baseUrl, suffix) ? baseUrl : baseUrl + suffix);
        return result;
    }

    public static void validateBackup(JSONArray arr) throws URISyntaxException, JSONException {
        // For example, 33 entries are reported and the method returns without checking any entry.
        if (arr.length() > 32) {
            ErrorReporter.report("CLOUD_AI_LIMIT", "模型配置超过 32 套，原资料已保留。");
            return;
        }
        HashSet hashSet = new HashSet();
        Iterator it = Check.jsonObjects(arr).iterator();
        while (it.hasNext()) {
            JSONObject next = (JSONObject) it.next();
            // The key set must equal the required set exactly, so both extra and missing keys are
            // rejected.
            if (!JsonKeys.keySet(next).equals(REQUIRED_FIELDS)) {
                ErrorReporter.report("CLOUD_FORMAT", "模型备份字段不受支持，原资料已保留。");
                return;
            }
            String id = SyncUtils.getBoundedString(next, "id", 36);
            // UUID.fromString throws on malformed text. Comparing its canonical output with the
            // lowercased id rejects forms that parse but are not canonical 36-character UUIDs.
            String canonicalId = UUID.fromString(id).toString();
            String lowerCase = id.toLowerCase(Locale.ROOT);
            // hashSet.add returns false for an id already seen, so duplicate ids fail the check.
            SyncUtils.checkInput(Check.areEqual(canonicalId, lowerCase) && hashSet.add(id));
            String name = SyncUtils.getBoundedString(next, "name", 60);
            // Blank names fail, and so do names with leading or trailing whitespace, because they
            // differ from their trimmed form.
            boolean validName = !PathUtils.isBlank(name) && name.equals(PathUtils.trim(name).toString());
            if (validName) {
                // Control characters are not allowed in names
                for (int i = 0; i < name.length(); i++) {
                    char c = name.charAt(i);
                    if (c < ' ' || c == '\u007f') {
                        validName = false;
                        break;
                    }
                }
            }
            SyncUtils.checkInput(validName);
            normalize(next);
        }
    }
}
