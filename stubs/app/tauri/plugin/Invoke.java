// Stand-in for the Tauri runtime's Invoke: one call from the web side, with its raw JSON arguments (c) and the way back for its reply.
package app.tauri.plugin;

import java.util.function.Consumer;

public class Invoke {
    /** The raw JSON arguments of the call. */
    public final String c;
    private final Consumer<JSObject> reply;

    public Invoke(String c, Consumer<JSObject> reply) {
        this.c = c;
        this.reply = reply;
    }

    /** Hands the reply to whoever sent the call. */
    public void resolve(JSObject data) {
        reply.accept(data);
    }
}
