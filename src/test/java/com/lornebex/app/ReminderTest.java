/*
 * Tests the reminder commands through PluginHost against Robolectric's alarm and notification
 * shadows. A reminder is made due by scheduling it one to two seconds ahead, waiting past that
 * moment, then firing its alarm and idling the main looper so the receiver's work runs. Every
 * reconcile or cancel is a compare-and-set on the workspace revision, so each call passes the
 * revision the previous one produced, starting at 0.
 */
package com.lornebex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;

import java.time.Instant;
import java.time.temporal.ChronoUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class ReminderTest {
    Application app;
    PluginHost host;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // The permission is granted before the host starts, so status reads granted unless a test
        // denies it afterwards.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        host = new PluginHost();
    }

    static JSONObject item(String id, String fireAt) throws Exception {
        // recordId is derived as rec- plus the id, which lets tests match an activation to its
        // item.
        return new JSONObject().put("id", id).put("recordId", "rec-" + id).put("fireAt", fireAt).put("title", "Title " + id).put("body", "Body " + id);
    }

    JSONObject reconcile(String workspace, long expected, JSONObject... items) throws Exception {
        return host.execute("reminders_reconcile", new JSONObject().put("schemaVersion", 1).put("workspaceId", workspace)
                .put("expectedRevision", expected).put("items", new JSONArray(items)));
    }

    JSONObject status() throws Exception {
        return host.execute("reminders_status", new JSONObject().put("schemaVersion", 1).put("workspaceId", "ws-1"));
    }

    ShadowAlarmManager alarms() {
        return shadowOf(app.getSystemService(AlarmManager.class));
    }

    /** A fireAt one to two seconds ahead. */
    static String soon() {
        // Truncation keeps the fireAt in whole seconds, as reconcile requires. For example, a
        // current time of 10.7 s gives 12.7 s, truncated to 12 s, which is 1.3 s ahead.
        return Instant.now().plusSeconds(2).truncatedTo(ChronoUnit.SECONDS).toString();
    }

    static void waitPast(String fireAt) throws InterruptedException {
        while (!Instant.now().isAfter(Instant.parse(fireAt))) Thread.sleep(50);
    }

    /** Reconciles one reminder due soon, waits for it and fires its alarm as Android would. */
    void fireDueReminder() throws Exception {
        String fireAt = soon();
        assertEquals(1, reconcile("ws-1", 0, item("a", fireAt)).getInt("scheduledCount"));
        waitPast(fireAt);
        // The alarm is fired by hand, because the shadow never fires alarms on its own.
        alarms().fireAlarm(alarms().peekNextScheduledAlarm());
        // Idling the main looper runs the receiver work the alarm posted, so the notification
        // exists when the method returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    JSONObject takeActivation(Intent link) throws Exception {
        // The link reaches the running activity as a new intent, and the command then takes what
        // it recorded.
        host.controller.newIntent(link);
        return host.execute("take_reminder_activation", new JSONObject().put("schemaVersion", 1));
    }

    @Test
    public void reconcileSchedulesOneAlarmPerFutureItemAndStatusListsThem() throws Exception {
        String fireAt = Instant.now().plus(1, ChronoUnit.HOURS).truncatedTo(ChronoUnit.SECONDS).toString();
        // The revision goes from 0 to 1, and the one future item is counted as scheduled.
        assertEquals("{\"revision\":1,\"scheduledCount\":1}", reconcile("ws-1", 0, item("a", fireAt)).toString());
        // The alarm triggers at exactly fireAt, in epoch milliseconds.
        assertEquals(Instant.parse(fireAt).toEpochMilli(), alarms().getScheduledAlarms().get(0).triggerAtTime);
        JSONObject status = status();
        assertEquals("ws-1", status.getString("activeWorkspaceId"));
        assertEquals("granted", status.getString("permission"));
        assertEquals("[\"a\"]", status.getJSONArray("pendingIds").toString());
    }

    @Test
    public void cancelRemovesRemindersOfTheActiveWorkspaceOnly() throws Exception {
        String fireAt = Instant.now().plus(1, ChronoUnit.HOURS).truncatedTo(ChronoUnit.SECONDS).toString();
        reconcile("ws-1", 0, item("a", fireAt), item("b", fireAt));
        JSONObject cancel = new JSONObject().put("schemaVersion", 1).put("expectedRevision", 1).put("ids", new JSONArray().put("a"));
        // Cancelling in ws-2 fails as inactive and leaves the revision at 1, which the next call
        // relies on.
        assertEquals("WORKSPACE_INACTIVE", PluginHost.code(host.execute("reminders_cancel", new JSONObject(cancel.toString()).put("workspaceId", "ws-2"))));
        assertEquals(2, host.execute("reminders_cancel", cancel.put("workspaceId", "ws-1")).getLong("revision"));
        assertEquals("[\"b\"]", status().getJSONArray("pendingIds").toString());
        // Only b's alarm remains.
        assertEquals(1, alarms().getScheduledAlarms().size());
    }

    @Test
    public void cancelClearsTheNotificationOfTheRemovedReminderOnly() throws Exception {
        String fireAt = soon();
        // a fires soon and b fires an hour later, so only a posts a notification.
        reconcile("ws-1", 0, item("a", fireAt), item("b", Instant.now().plus(1, ChronoUnit.HOURS).truncatedTo(ChronoUnit.SECONDS).toString()));
        waitPast(fireAt);
        alarms().fireAlarm(alarms().peekNextScheduledAlarm());
        shadowOf(Looper.getMainLooper()).idle();
        JSONObject cancel = new JSONObject().put("schemaVersion", 1).put("workspaceId", "ws-1").put("expectedRevision", 1);
        // Cancelling b takes the revision to 2 and leaves a's notification in place.
        host.execute("reminders_cancel", new JSONObject(cancel.toString()).put("ids", new JSONArray().put("b")));
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        assertEquals(1, shadowOf(notifications).size());
        // Cancelling a with revision 2 clears its notification.
        host.execute("reminders_cancel", cancel.put("expectedRevision", 2).put("ids", new JSONArray().put("a")));
        assertEquals(0, shadowOf(notifications).size());
    }

    @Test
    public void dueAlarmPostsTheNotificationWhoseTapActivatesOnce() throws Exception {
        fireDueReminder();
        Notification notification = shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications().get(0);
        assertEquals("calendrier-reminders-v1", notification.getChannelId());
        assertEquals("Title a", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Body a", notification.extras.getString(Notification.EXTRA_TEXT));
        Intent link = shadowOf(notification.contentIntent).getSavedIntent();
        JSONObject activation = takeActivation(link).getJSONObject("activation");
        // The activation carries a hash of the workspace id, not the id itself.
        assertEquals(NativeSecurityKt.sha256Hex("ws-1"), activation.getString("workspaceHash"));
        assertEquals("rec-a", activation.getString("recordId"));
        assertEquals(1, activation.getLong("revision"));
        // A second take reads null, so each activation is handed out once.
        assertTrue(host.execute("take_reminder_activation", new JSONObject().put("schemaVersion", 1)).isNull("activation"));
    }

    @Test
    public void reminderLinkWhoseExtrasDisagreeWithItsUriIsRefused() throws Exception {
        fireDueReminder();
        Notification notification = shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications().get(0);
        Intent link = shadowOf(notification.contentIntent).getSavedIntent();
        // Each case edits a copy of the link, so one extra that disagrees with the URI is enough
        // to refuse it.
        assertTrue(takeActivation(new Intent(link).putExtra("reminderId", "b")).isNull("activation"));
        assertTrue(takeActivation(new Intent(link).putExtra("reminderRevision", 2L)).isNull("activation"));
    }

    @Test
    public void bootAndResumeCountPastRemindersAsMissed() throws Exception {
        String fireAt = soon();
        reconcile("ws-1", 0, item("a", fireAt));
        waitPast(fireAt);
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // The boot broadcast's work runs on the main looper, so it is idled before status is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, status().getInt("missedCount"));
        String later = soon();
        // The expected revision is 1, because the first reconcile produced it.
        reconcile("ws-1", 1, item("b", later));
        waitPast(later);
        host.controller.pause().resume();
        // The resume queues the missed-reminder pass, and drain waits for it.
        PluginHost.drain();
        JSONObject status = status();
        assertEquals(2, status.getInt("missedCount"));
        // The count reaches 2 and nothing stays pending.
        assertEquals(0, status.getJSONArray("pendingIds").length());
    }

    @Test
    public void withoutPermissionADueReminderIsCountedMissedInsteadOfShown() throws Exception {
        String fireAt = soon();
        reconcile("ws-1", 0, item("a", fireAt));
        // The permission is denied only after scheduling, so the alarm exists but posting is
        // refused when it fires.
        shadowOf(app).denyPermissions(Manifest.permission.POST_NOTIFICATIONS);
        waitPast(fireAt);
        alarms().fireAlarm(alarms().peekNextScheduledAlarm());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, shadowOf(app.getSystemService(NotificationManager.class)).size());
        assertEquals(1, status().getInt("missedCount"));
    }

    @Test
    public void alarmOfAStaleRevisionIsIgnored() throws Exception {
        String fireAt = soon();
        reconcile("ws-1", 0, item("a", fireAt));
        // Reconciling the same item again raises the revision to 2, which makes alarms carrying
        // revision 1 stale.
        reconcile("ws-1", 1, item("a", fireAt));
        waitPast(fireAt);
        // The receiver is called directly with revision 1, as a stale alarm would deliver it.
        new ReminderReceiver().onReceive(app, new Intent().putExtra("workspaceId", "ws-1").putExtra("id", "a").putExtra("revision", 1L));
        assertEquals(0, shadowOf(app.getSystemService(NotificationManager.class)).size());
        assertEquals("[]", status().getJSONArray("pendingIds").toString());
        // A stale alarm posts nothing and is not counted as missed.
        assertEquals(0, status().getInt("missedCount"));
    }

    @Test
    public void casConflictAnswersTheCurrentRevision() throws Exception {
        // A reconcile with no items still moves the revision from 0 to 1.
        reconcile("ws-1", 0);
        // The conflict reply carries the current revision, so a caller can retry with 1.
        assertEquals("{\"error\":{\"code\":\"CAS_CONFLICT\",\"currentRevision\":1}}", reconcile("ws-1", 0).toString());
    }

    @Test
    public void invalidItemsAreRefusedAndLeaveTheRevision() throws Exception {
        String ok = Instant.now().plus(1, ChronoUnit.HOURS).truncatedTo(ChronoUnit.SECONDS).toString();
        // The bad values are, in order: a fractional second, a non-Z offset, a past instant, and
        // 367 days ahead.
        String[] badFireAts = {"2030-01-01T08:00:00.5Z", "2030-01-01T08:00:00+01:00", "2020-01-01T08:00:00Z",
            Instant.now().plus(367, ChronoUnit.DAYS).truncatedTo(ChronoUnit.SECONDS).toString()};
        for (String fireAt : badFireAts) {
            assertEquals(fireAt, "INVALID_INPUT", PluginHost.code(reconcile("ws-1", 0, item("a", fireAt))));
        }
        // A duplicate id refuses the whole batch.
        assertEquals("INVALID_INPUT", PluginHost.code(reconcile("ws-1", 0, item("a", ok), item("a", ok))));
        assertEquals("INVALID_INPUT", PluginHost.code(reconcile("ws-1", 0, item("a b", ok))));
        // Spaces are refused in workspace ids as well as in item ids.
        assertEquals("INVALID_INPUT", PluginHost.code(reconcile("ws 1", 0, item("a", ok))));
        assertEquals("INVALID_INPUT", PluginHost.code(reconcile("ws-1", 0, item("a", ok).put("extra", 1))));
        // None of the refused calls moved the revision from 0.
        assertEquals(0, status().getLong("revision"));
    }

    @Test
    public void permissionRequestAsksTheActivityAndAnswersTheGrantState() throws Exception {
        shadowOf(app).denyPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // A denied permission that has not been requested yet reads as prompt.
        assertEquals("prompt", status().getString("permission"));
        JSONObject reply = host.execute("native_request_notification_permission", new JSONObject().put("schemaVersion", 1));
        // The shadow does not grant the request, so the reply reads denied.
        assertEquals("{\"permission\":\"denied\"}", reply.toString());
        // The request must go through the host's activity, for POST_NOTIFICATIONS.
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadowOf(host.activity).getLastRequestedPermission().requestedPermissions[0]);
    }
}
