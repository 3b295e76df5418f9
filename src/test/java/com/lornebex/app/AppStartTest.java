package com.lornebex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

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
        assertSame(host.activity, PluginManager.c);
        // Edge to edge: a transparent status bar over the content, a light scrim behind the navigation bar.
        assertEquals(0, host.activity.getWindow().getStatusBarColor());
        assertEquals(ScrimColors.light, host.activity.getWindow().getNavigationBarColor());
        JSONObject reply = host.execute("calendar_sync", new JSONObject().put("schemaVersion", 1));
        assertEquals("{\"error\":{\"code\":\"INVALID_INPUT\"}}", reply.toString());
    }
}
