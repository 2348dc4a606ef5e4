// Stand-in for the Tauri Android library's JSObject: a JSON object handed between the plugin and
// the web side.
package app.tauri.plugin;

import org.json.JSONException;
import org.json.JSONObject;

public class JSObject extends JSONObject {
    public JSObject() {}

    public JSObject(String json) throws JSONException {
        super(json);
    }

    public static JSObject fromJSONObject(JSONObject object) throws JSONException {
        return new JSObject(object.toString());
    }
}
