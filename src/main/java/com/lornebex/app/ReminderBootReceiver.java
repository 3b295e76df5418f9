/*
 * Handles boot, clock change, timezone change and exact-alarm permission changes by marking missed
 * reminders and then refreshing widgets. Each step has its own try, so a failure in the first does
 * not skip the second. Other actions are ignored.
 */
package com.lornebex.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import kotlin.collections.CollectionsKt;

public final class ReminderBootReceiver extends BroadcastReceiver {
	@Override
	public final void onReceive(Context context, Intent intent) {
		if (CollectionsKt.listOf(new String[] {"android.intent.action.BOOT_COMPLETED", "android.intent.action.TIME_SET", "android.intent.action.TIMEZONE_CHANGED", "android.app.action.SCHEDULE_EXACT_ALARM_PERMISSION_STATE_CHANGED"}).contains(intent.getAction())) {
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
}
