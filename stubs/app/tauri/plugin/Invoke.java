// Stand-in for the Tauri runtime's Invoke: one call from the web side, with its JSON arguments and the way back for its reply.
package app.tauri.plugin;

import java.util.function.Consumer;

import org.json.JSONException;

public class Invoke {
    private final String argsJson;
    private final Consumer<JSObject> reply;

    public Invoke(String argsJson, Consumer<JSObject> reply) {
        this.argsJson = argsJson;
        this.reply = reply;
    }

    /** The call's arguments, parsed afresh on each call. */
    public JSObject getArgs() throws JSONException {
        return new JSObject(argsJson);
    }

    /** Hands the reply to whoever sent the call. */
    public void resolve(JSObject data) {
        reply.accept(data);
    }
}
