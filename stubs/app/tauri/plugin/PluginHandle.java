// Stand-in for the Tauri runtime's PluginHandle: a loaded plugin (instance) under its name.
package app.tauri.plugin;

public class PluginHandle {
    public final String name;
    public final Plugin instance;

    public PluginHandle(String name, Plugin instance) {
        this.name = name;
        this.instance = instance;
    }
}
