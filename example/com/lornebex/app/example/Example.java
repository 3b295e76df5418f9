/*
 * Drives MainActivity and NativePlugin from a script file, with JUnitCore hosting one Robolectric
 * test from a plain main. main hands the file path over through a system property, because the
 * runner creates the test class itself and passes it no arguments. run keeps a fixed order: the
 * keystore provider is installed, the activity is created, the plugin is loaded under the name
 * native, the activity is started and resumed, and only then is the script read.
 */
package com.lornebex.app.example;

import android.content.Intent;
import android.net.Uri;

import app.tauri.plugin.Invoke;
import app.tauri.plugin.JSObject;
import app.tauri.plugin.PluginManager;

import com.lornebex.app.MainActivity;
import com.lornebex.app.NativePlugin;

import devicekeystore.AndroidKeyStoreProvider;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * The start: runs the app under Robolectric as the device and the Tauri runtime would. It installs
 * the keystore stand-in, creates MainActivity, loads NativePlugin, resumes the activity, then reads
 * the input file: each JSON line is sent to the plugin as an execute invoke and its reply printed as
 * one JSON line; any other line is a URI delivered to MainActivity as a new VIEW intent.
 */
@RunWith(RobolectricTestRunner.class)
public class Example {
    public static void main(String[] args) {
        // args[0] is required, so starting with no arguments throws before any test runs.
        System.setProperty("example.input", args[0]);
        Result result = new JUnitCore().run(Example.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        // The exit status is 0 only when the single test passed, and every failure's trace has
        // already gone to standard error.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        AndroidKeyStoreProvider.install();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).create();
        MainActivity activity = controller.get();
        PluginManager.INSTANCE.load("native", new NativePlugin(activity));
        controller.start().resume();
        // The whole file is read at once. Output has one line per JSON line only, because blank
        // lines and URI lines print nothing.
        for (String line : Files.readAllLines(Paths.get(System.getProperty("example.input")))) {
            if (line.isBlank()) continue;
            // The check is made on the untrimmed line, so a JSON line with leading spaces falls to
            // the URI branch, and trim applies only there.
            if (line.startsWith("{")) {
                // Each line gets a fresh queue, so a late reply to an earlier command is never
                // taken as this line's reply.
                BlockingQueue<JSObject> replies = new LinkedBlockingQueue<>();
                PluginManager.INSTANCE.run("native", "execute", new Invoke(line, replies::add));
                // poll returns null after 60 s, and that case still prints a line, so the output
                // stays aligned with the input.
                JSObject reply = replies.poll(60, TimeUnit.SECONDS);
                System.out.println(reply == null ? "{\"error\":\"no reply within 60 s\"}" : reply.toString());
            } else {
                // newIntent delivers the link to the activity that already exists instead of
                // creating a new one.
                controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(line.trim()), activity, MainActivity.class));
            }
        }
    }
}
