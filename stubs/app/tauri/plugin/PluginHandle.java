// Stand-in for the Tauri runtime's PluginHandle: a loaded plugin (b) under its name.
package app.tauri.plugin;

public class PluginHandle {
    public final String name;
    public final Plugin b;

    public PluginHandle(String name, Plugin b) {
        this.name = name;
        this.b = b;
    }
}
