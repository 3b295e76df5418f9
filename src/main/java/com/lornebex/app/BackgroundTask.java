/*
 * Runs resume-time work chosen by kind. Kind 6 casts target to NativePlugin. Every other kind
 * casts target to a Context and runs the reminder and widget steps. A target whose type does not
 * match its kind throws ClassCastException when the task runs.
 */
package com.lornebex.app;

import android.content.Context;

/**
 * The work started on each resume: 6 cleans up the plugin's app update, 7 marks missed reminders
 * and redraws the widgets for the resumed activity.
 */
public final class BackgroundTask implements Runnable {
	public final int kind;
	public final Object target;
	public BackgroundTask(int kind, Object target) {
		this.kind = kind;
		this.target = target;
	}
	@Override
	public final void run() {
		if (kind == 6) {
			((NativePlugin) target).appUpdates.abandonOpenSessions();
			return;
		}
		// As in ReminderBootReceiver, each step swallows its own failure.
		final Context context = (Context) target;
		// The steps are separate, so a failure in marking reminders still lets the widgets
		// refresh.
		try {
			(new ReminderRegistry(context)).markMissedReminders();
		} catch (Exception e) {
		}
		try {
			WidgetUpdater.refreshAll(context);
		} catch (Exception e) {
		}
	}
}
