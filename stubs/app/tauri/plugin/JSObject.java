// Stand-in for the Tauri runtime's JSObject: a JSON object passed between the web side and a plugin.
package app.tauri.plugin;

import org.json.JSONException;
import org.json.JSONObject;

public class JSObject extends JSONObject {
    public JSObject(String json) throws JSONException {
        super(json);
    }
}
