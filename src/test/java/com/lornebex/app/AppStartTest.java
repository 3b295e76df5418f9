/*
 * Starts the app through PluginHost and checks, on a single instance, the edge-to-edge window
 * colors, the content padding made from the inset values, and the error shape of a refused
 * command.
 */
package com.lornebex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.graphics.Insets;
import android.view.View;
import android.view.WindowInsets;

import app.tauri.plugin.PluginManager;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import unnamed.ScrimColors;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    @Test
    public void startsWithThePluginLoadedAndRefusesAnUnknownAction() throws Exception {
        PluginHost host = new PluginHost();
        // The activity that was created must be the one PluginManager exposes as current.
        assertSame(host.activity, PluginManager.currentActivity);
        // Edge to edge: a transparent status bar over the content, a light scrim behind the navigation bar.
        assertEquals(0, host.activity.getWindow().getStatusBarColor());
        assertEquals(ScrimColors.light, host.activity.getWindow().getNavigationBarColor());
        // The content view is padded clear of the system bars.
        View content = host.activity.findViewById(android.R.id.content);
        // Insets of 24 at the top and 48 at the bottom are dispatched, and the padding must match
        // them side for side.
        content.dispatchApplyWindowInsets(new WindowInsets.Builder().setInsets(WindowInsets.Type.systemBars(), Insets.of(0, 24, 0, 48)).build());
        assertEquals(24, content.getPaddingTop());
        assertEquals(48, content.getPaddingBottom());
        JSONObject reply = host.execute("calendar_sync", new JSONObject().put("schemaVersion", 1));
        // A refused command replies with an error object that holds only its code.
        assertEquals("{\"error\":{\"code\":\"INVALID_INPUT\"}}", reply.toString());
    }
}
