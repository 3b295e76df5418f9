// Stand-in for the Tauri runtime's PluginManager: the one manager, the registered activities and the current one,
// the loaded plugins by name, and the runtime's part that loads a plugin and sends it a command.
package app.tauri.plugin;

import app.tauri.annotation.Command;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.LinkedHashMap;
import java.util.Map;

import unnamed.ActivityRef;

public final class PluginManager {
    public static final PluginManager INSTANCE = new PluginManager();
    public static final Map<ActivityRef, Boolean> activities = new LinkedHashMap<>();
    public static ActivityRef currentActivity;
    public static final Map<String, PluginHandle> plugins = new LinkedHashMap<>();

    /** Registers the activity and makes it the current one. */
    public static void onCreate(ActivityRef activity) {
        activities.put(activity, Boolean.TRUE);
        currentActivity = activity;
    }

    public void load(String name, Plugin plugin) {
        plugins.put(name, new PluginHandle(name, plugin));
    }

    /** Sends the invoke to the @Command method of that name on the plugin loaded under pluginName. */
    public void run(String pluginName, String command, Invoke invoke) throws Exception {
        Plugin plugin = plugins.get(pluginName).instance;
        Method method = plugin.getClass().getMethod(command, Invoke.class);
        if (!method.isAnnotationPresent(Command.class)) throw new NoSuchMethodException(command);
        try {
            method.invoke(plugin, invoke);
        } catch (InvocationTargetException e) {
            if (e.getCause() instanceof Exception cause) throw cause;
            throw e;
        }
    }
}
