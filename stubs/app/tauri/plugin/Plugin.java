// Stand-in for the Tauri runtime's Plugin base class: the resume hook and permission requests by alias.
package app.tauri.plugin;

import android.app.Activity;

import app.tauri.annotation.Permission;
import app.tauri.annotation.PermissionCallback;
import app.tauri.annotation.TauriPlugin;

import com.lornebex.app.PermissionHelper;
import com.lornebex.app.TauriActivity;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public abstract class Plugin {
    private final Activity activity;

    public Plugin(Activity activity) {
        this.activity = activity;
    }

    /** Called on each resume of a TauriActivity; nothing by default. */
    public void onResume(TauriActivity activity) {
    }

    /**
     * Asks for the permissions that the aliases stand for in this class's @TauriPlugin, then calls
     * the @PermissionCallback method callbackName with the invoke. No dialog can answer here, so the
     * callback runs at once and reads the device's grant state.
     */
    public void requestPermissionForAliases(String[] aliases, Invoke invoke, String callbackName) {
        List<String> permissions = new ArrayList<>();
        for (Permission permission : getClass().getAnnotation(TauriPlugin.class).permissions()) {
            if (!Arrays.asList(aliases).contains(permission.alias())) continue;
            for (String name : permission.strings()) {
                if (PermissionHelper.isPermissionRequested(activity, name)) permissions.add(name);
            }
        }
        String[] wanted = permissions.toArray(new String[0]);
        if (!PermissionHelper.hasAllPermissions(activity, wanted)) activity.requestPermissions(wanted, 1);
        try {
            Method callback = getClass().getMethod(callbackName, Invoke.class);
            if (!callback.isAnnotationPresent(PermissionCallback.class)) throw new IllegalArgumentException(callbackName);
            callback.invoke(this, invoke);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
