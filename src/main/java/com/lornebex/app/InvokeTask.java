/*
 * Pairs a plugin with one Invoke, so that runCommand can be queued on an executor; it returns
 * nothing.
 */
package com.lornebex.app;

import app.tauri.plugin.Invoke;

/**
 * Runs one plugin command off the calling thread, on the executor it is handed to.
 */
public final class InvokeTask implements Runnable {
	public final NativePlugin plugin;
	public final Invoke invoke;
	public InvokeTask(NativePlugin plugin, Invoke invoke) {
		this.plugin = plugin;
		this.invoke = invoke;
	}
	@Override
	public final void run() {
		plugin.runCommand(invoke);
	}
}
