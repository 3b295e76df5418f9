/*
 * Starts MainActivity with NativePlugin under the name native, and sends execute commands shaped
 * as an action plus a request object. The constructor waits for the resume tasks, so every test
 * starts after them. drain is reused after later pause and resume cycles. code reads a reply's
 * error code.
 */
package com.lornebex.app;

import app.tauri.plugin.Invoke;
import app.tauri.plugin.JSObject;
import app.tauri.plugin.PluginManager;

import devicekeystore.AndroidKeyStoreProvider;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** Starts MainActivity with NativePlugin loaded, as the Tauri runtime does, and sends it commands. */
final class PluginHost {
    final ActivityController<MainActivity> controller;
    final MainActivity activity;
    final NativePlugin plugin;

    PluginHost() throws Exception {
        AndroidKeyStoreProvider.install();
        controller = Robolectric.buildActivity(MainActivity.class).create();
        activity = controller.get();
        plugin = new NativePlugin(activity);
        // The plugin is loaded before start and resume, so the work the resume queues finds it.
        PluginManager.INSTANCE.load("native", plugin);
        controller.start().resume();
        drain();
    }

    /** Waits until the resume tasks queued on both executors have run. */
    static void drain() throws Exception {
        // A no-op submitted after the resume tasks is used as a marker. get throws
        // TimeoutException if it has not run within 30 s.
        NativePlugin.commandExecutor.submit(() -> { }).get(30, TimeUnit.SECONDS);
        NativePlugin.updateExecutor.submit(() -> { }).get(30, TimeUnit.SECONDS);
    }

    JSONObject execute(String action, Object request) throws Exception {
        BlockingQueue<JSObject> replies = new LinkedBlockingQueue<>();
        // args take the form {"action":…, "request":…}, the shape that execute receives from the
        // runtime.
        String args = new JSONObject().put("action", action).put("request", request).toString();
        PluginManager.INSTANCE.run("native", "execute", new Invoke(args, replies::add));
        JSObject reply = replies.poll(30, TimeUnit.SECONDS);
        // A missing reply fails the test instead of returning null.
        if (reply == null) throw new AssertionError("no reply to " + action);
        return reply;
    }

    static String code(JSONObject reply) {
        JSONObject error = reply.optJSONObject("error");
        // A success reply gives null, and an error without a code gives an empty string.
        return error == null ? null : error.optString("code");
    }
}
