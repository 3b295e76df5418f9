/*
 * On a reminder broadcast, passes the workspaceId and id extras, with the revision defaulting to
 * -1, to ReminderRegistry.deliverReminder. A missing id skips delivery, and any exception is
 * swallowed so the receiver never throws.
 */
package com.lornebex.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public final class ReminderReceiver extends BroadcastReceiver {
	@Override
	public final void onReceive(Context context, Intent intent) {
		try  {
			final var registry = new ReminderRegistry(context);
			final var workspaceId = intent.getStringExtra("workspaceId");
			if (workspaceId != null) {
				final var reminderId = intent.getStringExtra("id");
				if (reminderId != null) {
					registry.deliverReminder(workspaceId, reminderId, intent.getLongExtra("revision", -1L));
				}
			}
		} catch (Exception e) {
		}
	}
}
