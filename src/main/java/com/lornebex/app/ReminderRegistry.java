/*
 * Keeps the reminder state for one active workspace in a JSON file in no-backup storage, sets one
 * alarm per pending reminder, and posts a notification when an alarm's reminder falls due. A
 * change reads the state, checks the caller's expected revision in validateCasRequest, and then
 * calls applyStateChange. That method writes the new state, cancels the old revision's alarms and
 * stale notifications, and schedules alarms for the new state. getStatus, replaceReminders,
 * removeReminders, markMissedReminders and deliverReminder each hold the static lock for their
 * whole read-modify-write. Each alarm carries its workspace, id and revision, so deliverReminder
 * can drop alarms that no longer match the stored state.
 */
package com.lornebex.app;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.util.AtomicFile;

import java.io.File;
import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.time.Instant;
import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import kotlin.text.Charsets;

import unnamed.NotificationBuilders;

public final class ReminderRegistry {
  /**
   * Static, so it serializes state access across every ReminderRegistry instance in the process,
   * not just per object.
   */
  public static final Object lock = new Object();

  public final Context context;

  public ReminderRegistry(Context context) {
    this.context = context;
  }

  /**
   * Returns "granted" only when posting is allowed (always so below API 33), app notifications are
   * enabled and the reminder channel is not at importance NONE; a channel that does not exist yet
   * counts as not blocked. Returns "prompt" only when the runtime permission is missing and the
   * "notificationAsked" preference is unset. Every other case is "denied": for example, a granted
   * permission with a blocked channel gives "denied".
   */
  public final String getNotificationPermission() {
    final boolean postGranted = Build.VERSION.SDK_INT < 33
      || context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED;
    boolean channelBlocked = false;
    if (Build.VERSION.SDK_INT >= 26) {
      final NotificationChannel channel =
        context.getSystemService(NotificationManager.class)
          .getNotificationChannel("calendrier-reminders-v1");
      channelBlocked =
        channel != null && channel.getImportance() == NotificationManager.IMPORTANCE_NONE;
    }
    if (
      postGranted
      && context.getSystemService(NotificationManager.class).areNotificationsEnabled()
      && !channelBlocked
    ) {
      return "granted";
    }
    if (
      !postGranted
      && !context.getSharedPreferences("capability-permissions", Context.MODE_PRIVATE)
        .getBoolean("notificationAsked", false)
    ) {
      return "prompt";
    }
    return "denied";
  }

  /**
   * Validates the payload but never compares workspaceId to the active workspace, so it reports
   * the active workspace's state. pendingIds holds undelivered items still in the future. An item
   * that is past due but not yet marked by markMissedReminders appears in neither pendingIds nor
   * missedCount. "timing" follows the same test scheduleAlarms uses to choose exact alarms.
   */
  public final JSONObject getStatus(final JSONObject payload) {
    try {
      synchronized (lock) {
        NativeSecurityKt.requireKnownKeys(payload, "schemaVersion", "workspaceId");
        if (payload.getInt("schemaVersion") != 1) NativeSecurityKt.throwInvalidInput();
        NativeSecurityKt.validateIdentifier(payload.getString("workspaceId"));
        final JSONObject state = readState();
        final JSONArray pendingIds = new JSONArray();
        for (int index = 0; index < state.getJSONArray("items").length(); index += 1) {
          final JSONObject item = state.getJSONArray("items").getJSONObject(index);
          if (
            !item.optBoolean("delivered", false)
            && Instant.parse(item.getString("fireAt")).isAfter(Instant.now())
          ) {
            pendingIds.put(item.getString("id"));
          }
        }
        return new JSONObject()
          .put("revision", state.getLong("revision"))
          .put("activeWorkspaceId", state.get("activeWorkspaceId"))
          .put("permission", getNotificationPermission())
          .put(
            "timing",
            Build.VERSION.SDK_INT < 31
              || context.getSystemService(AlarmManager.class).canScheduleExactAlarms()
              ? "exact"
              : "inexact"
          )
          .put("background", "scheduled")
          .put("pendingIds", pendingIds)
          .put("missedCount", state.getInt("missedCount"));
      }
    } catch (Throwable thrown) {
      throw sneakyThrow(thrown);
    }
  }

  /**
   * Replaces the whole item list and makes the payload's workspace the active one; the revision
   * goes up by one, so expectedRevision 4 against a stored 4 yields 5. missedCount carries over
   * only when the workspace is unchanged; switching workspace resets it to 0.
   */
  public final JSONObject replaceReminders(final JSONObject payload)
    throws NativeFailure, IOException, JSONException, NoSuchAlgorithmException {
    synchronized (lock) {
      NativeSecurityKt.requireKnownKeys(
        payload,
        "schemaVersion",
        "workspaceId",
        "expectedRevision",
        "items"
      );
      final JSONObject state = readState();
      // The revision check comes before item sanitizing, so a stale caller gets CAS_CONFLICT even
      // if its items are also invalid.
      validateCasRequest(payload, state);
      final JSONArray items = sanitizeItems(payload.getJSONArray("items"));
      final JSONObject nextState = createEmptyState()
        .put("revision", state.getLong("revision") + 1)
        .put("activeWorkspaceId", payload.getString("workspaceId"))
        .put("items", items)
        .put(
          "missedCount",
          state.optString("activeWorkspaceId").equals(payload.getString("workspaceId"))
            ? state.getInt("missedCount") : 0
        );
      return applyStateChange(state, nextState);
    }
  }

  /**
   * Works only on the active workspace and otherwise fails with WORKSPACE_INACTIVE. Up to 256 ids
   * are accepted, each validated, and a duplicate id fails the request. Ids with no stored item
   * are ignored, and the revision is bumped even if nothing was removed.
   */
  public final JSONObject removeReminders(final JSONObject payload) {
    try {
      synchronized (lock) {
        NativeSecurityKt.requireKnownKeys(payload, "schemaVersion", "workspaceId", "expectedRevision", "ids");
        final JSONObject state = readState();
        validateCasRequest(payload, state);
        if (!state.optString("activeWorkspaceId").equals(payload.getString("workspaceId"))) {
          throw new NativeFailure("WORKSPACE_INACTIVE");
        }
        final JSONArray ids = payload.getJSONArray("ids");
        if (ids.length() > 256) NativeSecurityKt.throwInvalidInput();
        final HashSet<String> seen = new HashSet<String>();
        for (int index = 0; index < ids.length(); index += 1) {
          final String id = ids.getString(index);
          NativeSecurityKt.validateIdentifier(id);
          if (!seen.add(id)) NativeSecurityKt.throwInvalidInput();
        }
        // The toString round trip gives an independent copy, so state still describes the old
        // items and revision that applyStateChange must cancel.
        final JSONObject nextState =
          new JSONObject(state.toString()).put("revision", state.getLong("revision") + 1);
        final JSONArray items = new JSONArray();
        for (int index = 0; index < state.getJSONArray("items").length(); index += 1) {
          final JSONObject item = state.getJSONArray("items").getJSONObject(index);
          if (!seen.contains(item.getString("id"))) items.put(item);
        }
        nextState.put("items", items);
        return applyStateChange(state, nextState);
      }
    } catch (Throwable thrown) {
      throw sneakyThrow(thrown);
    }
  }

  /**
   * Marks each undelivered item whose fireAt is now or earlier as delivered and adds it to
   * missedCount, editing the items inside state in place. The revision is not bumped, so alarms
   * already set still match their intents.
   */
  public final void markMissedReminders()
    throws NativeFailure, IOException, JSONException, NoSuchAlgorithmException {
    synchronized (lock) {
      final JSONObject state = readState();
      int missed = state.getInt("missedCount");
      for (int index = 0; index < state.getJSONArray("items").length(); index += 1) {
        final JSONObject item = state.getJSONArray("items").getJSONObject(index);
        if (
          !item.optBoolean("delivered", false)
          && !Instant.parse(item.getString("fireAt")).isAfter(Instant.now())
        ) {
          item.put("delivered", true);
          missed += 1;
        }
      }
      state.put("missedCount", missed);
      writeState(state);
      // Skips scheduling when no workspace is active, as in a fresh empty state.
      if (!state.isNull("activeWorkspaceId")) scheduleAlarms(state);
    }
  }

  /**
   * Called with the extras of a fired alarm. Returns without effect when the revision or workspace
   * differs from storage, when the id is gone, when the item is already delivered, or when fireAt
   * is still ahead. Without permission the reminder counts as missed instead of shown. The state
   * is written before posting, so a failure while posting leaves the item delivered.
   */
  public final void deliverReminder(
    final String workspaceId,
    final String reminderId,
    final long revision
  ) throws NativeFailure, IOException, JSONException, NoSuchAlgorithmException {
    synchronized (lock) {
      final JSONObject state = readState();
      if (
        state.getLong("revision") != revision
        || !state.optString("activeWorkspaceId").equals(workspaceId)
      ) return;
      JSONObject reminder = null;
      for (int index = 0; index < state.getJSONArray("items").length(); index += 1) {
        final JSONObject item = state.getJSONArray("items").getJSONObject(index);
        if (item.getString("id").equals(reminderId)) {
          reminder = item;
          break;
        }
      }
      if (
        reminder == null
        || reminder.optBoolean("delivered", false)
        || Instant.parse(reminder.getString("fireAt")).isAfter(Instant.now())
      ) return;
      reminder.put("delivered", true);
      if (!getNotificationPermission().equals("granted")) {
        state.put("missedCount", state.getInt("missedCount") + 1);
        writeState(state);
        return;
      }
      writeState(state);
      ensureNotificationChannel();
      // Every request code is 0, but the data URI, built from hashes of the workspace and reminder
      // id, keeps each reminder's intent distinct; intent matching compares data but not extras.
      // FLAG_UPDATE_CURRENT refreshes the extras.
      final PendingIntent pendingIntent = PendingIntent.getActivity(
        context,
        0,
        new Intent(context, MainActivity.class)
          .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP)
          .setData(
            Uri.parse(
              "calendrier-reminder://open/" + NativeSecurityKt.sha256Hex(workspaceId) + "/"
                + NativeSecurityKt.sha256Hex(reminderId)
            )
          )
          .putExtra("workspaceId", workspaceId)
          .putExtra("recordId", reminder.getString("recordId"))
          .putExtra("reminderId", reminderId)
          .putExtra("reminderRevision", revision),
        PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT
      );
      final Notification notification =
        (
            Build.VERSION.SDK_INT >= 26
              ? NotificationBuilders.createChannelBuilder(context)
              : new Notification.Builder(context)
        )
          .setSmallIcon(R.drawable.calendrier_sync_notification)
          .setContentTitle(reminder.getString("title"))
          .setContentText(reminder.getString("body"))
          .setVisibility(Notification.VISIBILITY_PRIVATE)
          .setAutoCancel(true)
          .setContentIntent(pendingIntent)
          .build();
      // The tag, a hash of "workspace:reminder" with id 0, is the same key applyStateChange uses
      // to cancel this notification.
      context.getSystemService(NotificationManager.class).notify(
        NativeSecurityKt.sha256Hex(workspaceId + ":" + reminderId),
        0,
        notification
      );
    }
  }

  /**
   * Persists nextState first, then cleans up everything the old state set. Items are kept by
   * comparing their full JSON text, so an item with the same id but a changed title, fireAt or
   * delivered flag counts as changed and loses its shown notification. When the workspace changes,
   * no item is kept. Every old alarm is cancelled, since cancel matches by action and data URI.
   */
  public final JSONObject applyStateChange(final JSONObject state, final JSONObject nextState)
    throws IOException, JSONException, NoSuchAlgorithmException {
    writeState(nextState);
    final String workspaceId = state.optString("activeWorkspaceId");
    // Items the next state keeps unchanged in the same workspace, as a removal leaves them, keep
    // their shown notification.
    final HashSet<String> kept = new HashSet<String>();
    if (workspaceId.equals(nextState.optString("activeWorkspaceId"))) {
      for (int index = 0; index < nextState.getJSONArray("items").length(); index += 1) {
        kept.add(nextState.getJSONArray("items").getJSONObject(index).toString());
      }
    }
    for (int index = 0; index < state.getJSONArray("items").length(); index += 1) {
      final JSONObject item = state.getJSONArray("items").getJSONObject(index);
      context.getSystemService(AlarmManager.class).cancel(
        createReminderIntent(workspaceId, item.getString("id"), state.getLong("revision"))
      );
      if (!kept.contains(item.toString())) {
        context.getSystemService(NotificationManager.class).cancel(
          NativeSecurityKt.sha256Hex(workspaceId + ":" + item.getString("id")),
          0
        );
      }
    }
    scheduleAlarms(nextState);
    // Counts future undelivered items only when permission is granted, mirroring the early return
    // in scheduleAlarms; without permission the count is 0.
    int scheduled = 0;
    if (getNotificationPermission().equals("granted")) {
      for (int index = 0; index < nextState.getJSONArray("items").length(); index += 1) {
        final JSONObject item = nextState.getJSONArray("items").getJSONObject(index);
        if (
          !item.optBoolean("delivered", false)
          && Instant.parse(item.getString("fireAt")).isAfter(Instant.now())
        ) scheduled += 1;
      }
    }
    return new JSONObject()
      .put("revision", nextState.getLong("revision"))
      .put("scheduledCount", scheduled);
  }

  /**
   * Sets nothing without permission and skips delivered or past items. Uses exact alarms below API
   * 31 or when the system allows them. Otherwise it uses setAndAllowWhileIdle, which may fire
   * after fireAt; deliverReminder accepts late alarms but ignores early ones. Both kinds wake the
   * device while idle.
   */
  public final void scheduleAlarms(final JSONObject state)
    throws IOException, JSONException, NoSuchAlgorithmException {
    ensureNotificationChannel();
    if (!getNotificationPermission().equals("granted")) return;
    final String workspaceId = state.getString("activeWorkspaceId");
    for (int index = 0; index < state.getJSONArray("items").length(); index += 1) {
      final JSONObject item = state.getJSONArray("items").getJSONObject(index);
      if (item.optBoolean("delivered", false)) continue;
      final long fireAtMillis = Instant.parse(item.getString("fireAt")).toEpochMilli();
      if (fireAtMillis <= System.currentTimeMillis()) continue;
      final PendingIntent pendingIntent =
        createReminderIntent(workspaceId, item.getString("id"), state.getLong("revision"));
      if (
        Build.VERSION.SDK_INT < 31
        || context.getSystemService(AlarmManager.class).canScheduleExactAlarms()
      ) {
        context.getSystemService(AlarmManager.class).setExactAndAllowWhileIdle(
          AlarmManager.RTC_WAKEUP,
          fireAtMillis,
          pendingIntent
        );
      } else {
        context.getSystemService(AlarmManager.class).setAndAllowWhileIdle(
          AlarmManager.RTC_WAKEUP,
          fireAtMillis,
          pendingIntent
        );
      }
    }
  }

  /**
   * Safe to call repeatedly: for an existing channel, Android keeps the importance the user chose,
   * so a blocked channel stays blocked and getNotificationPermission still sees it.
   */
  public final void ensureNotificationChannel() {
    if (Build.VERSION.SDK_INT < 26) return;
    final NotificationChannel channel =
      new NotificationChannel(
        "calendrier-reminders-v1",
        "Calendrier",
        NotificationManager.IMPORTANCE_DEFAULT
      );
    channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
    context.getSystemService(NotificationManager.class).createNotificationChannel(channel);
  }

  /**
   * A given workspace and item pair resolves to the same PendingIntent in every revision. That is
   * what lets applyStateChange cancel the alarm and lets FLAG_UPDATE_CURRENT replace the revision
   * extra when rescheduling.
   */
  public final PendingIntent createReminderIntent(
    final String workspaceId,
    final String itemId,
    final long revision
  ) throws IOException, NoSuchAlgorithmException {
    return PendingIntent.getBroadcast(
      context,
      0,
      new Intent(context, ReminderReceiver.class)
        .setAction("com.lornebex.app.REMINDER")
        .setData(
          Uri.parse(
            "calendrier-reminder://local/" + NativeSecurityKt.sha256Hex(workspaceId) + "/"
              + NativeSecurityKt.sha256Hex(itemId)
          )
        )
        .putExtra("workspaceId", workspaceId)
        .putExtra("id", itemId)
        .putExtra("revision", revision),
      PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT
    );
  }

  /**
   * Returns an empty state only when neither the base file nor AtomicFile's ".bak" exists;
   * readFully restores from the backup when one is left over from an interrupted write. Fails with
   * PLATFORM_OPERATION_FAILED when the schema version is not 1.
   */
  public final JSONObject readState()
    throws NativeFailure, IOException, JSONException {
    if (
      !getStateFile().getBaseFile().exists()
      && !new File(getStateFile().getBaseFile().getPath() + ".bak").exists()
    ) {
      return createEmptyState();
    }
    // 512 × 1024 = 524,288 bytes; only the base file's length is checked.
    if (getStateFile().getBaseFile().length() > 512 * 1024) {
      throw new NativeFailure("PLATFORM_OPERATION_FAILED");
    }
    final JSONObject state =
      new JSONObject(new String(getStateFile().readFully(), Charsets.UTF_8));
    if (state.getInt("schemaVersion") != 1) {
      throw new NativeFailure("PLATFORM_OPERATION_FAILED");
    }
    return state;
  }

  public final void writeState(final JSONObject state) throws IOException {
    NativeSecurityKt.writeAtomically(getStateFile(), state.toString().getBytes(Charsets.UTF_8));
  }

  /**
   * The no-backup directory keeps the state out of Android backups; a new AtomicFile wrapper is
   * built on each call.
   */
  public final AtomicFile getStateFile() {
    return new AtomicFile(new File(context.getNoBackupFilesDir(), "reminders-v1.json"));
  }

  /**
   * Revision 0 with a JSON null workspace means nothing has been stored yet.
   */
  public static JSONObject createEmptyState() throws JSONException {
    return new JSONObject()
      .put("schemaVersion", 1)
      .put("revision", 0L)
      .put("activeWorkspaceId", JSONObject.NULL)
      .put("items", new JSONArray())
      .put("missedCount", 0);
  }

  /**
   * Accepts at most 256 items with unique ids. fireAt must be second-precision UTC such as
   * 2030-01-02T03:04:05Z, with no fractions or offsets, strictly after now and at most 366 days
   * ahead. The title must be 1 to 120 code points and the optional body at most 300, so one emoji
   * counts as one character.
   */
  public static JSONArray sanitizeItems(final JSONArray source) {
    try {
      if (source.length() > 256) NativeSecurityKt.throwInvalidInput();
      final HashSet<String> ids = new HashSet<String>();
      final JSONArray sanitized = new JSONArray();
      final Instant now = Instant.now();
      for (int index = 0; index < source.length(); index += 1) {
        final JSONObject item = source.getJSONObject(index);
        NativeSecurityKt.requireKnownKeys(item, "id", "recordId", "fireAt", "title", "body");
        NativeSecurityKt.validateIdentifier(item.getString("id"));
        if (!ids.add(item.getString("id"))) NativeSecurityKt.throwInvalidInput();
        NativeSecurityKt.validateIdentifier(item.getString("recordId"));
        // The pattern checks only the shape; a value such as month 13 passes it and then fails in
        // Instant.parse, whose exception is rethrown.
        if (!item.getString("fireAt")
          .matches("\\d{4}-\\d{2}-\\d{2}T\\d{2}:\\d{2}:\\d{2}Z")) {
          NativeSecurityKt.throwInvalidInput();
        }
        final Instant fireAt = Instant.parse(item.getString("fireAt"));
        // 86,400 × 366 = 31,622,400 seconds, and all items are measured against a single now.
        if (!fireAt.isAfter(now) || fireAt.isAfter(now.plusSeconds(86_400L * 366L))) NativeSecurityKt.throwInvalidInput();
        final String title = item.getString("title");
        final String body = item.optString("body", "");
        int characters = title.codePointCount(0, title.length());
        if (characters < 1 || characters > 120) NativeSecurityKt.throwInvalidInput();
        characters = body.codePointCount(0, body.length());
        if (characters > 300) NativeSecurityKt.throwInvalidInput();
        // Copies each item, so the caller's payload is not changed, and stores a missing body as
        // "".
        sanitized.put(new JSONObject(item.toString()).put("body", body));
      }
      return sanitized;
    } catch (Throwable thrown) {
      throw sneakyThrow(thrown);
    }
  }

  /**
   * expectedRevision must lie in [0, 2^53 − 1), the range JavaScript numbers hold exactly. A
   * mismatch throws NativeFailure carrying the current revision, so the caller can reread and
   * retry.
   */
  public static void validateCasRequest(
    final JSONObject payload,
    final JSONObject state
  ) {
    try {
      if (payload.getInt("schemaVersion") != 1) NativeSecurityKt.throwInvalidInput();
      NativeSecurityKt.validateIdentifier(payload.getString("workspaceId"));
      final long expectedRevision = payload.getLong("expectedRevision");
      if (expectedRevision < 0 || expectedRevision >= 9_007_199_254_740_991L) {
        NativeSecurityKt.throwInvalidInput();
      }
      if (expectedRevision != state.getLong("revision")) {
        throw new NativeFailure(state.getLong("revision"), "CAS_CONFLICT");
      }
    } catch (Throwable thrown) {
      throw sneakyThrow(thrown);
    }
  }

  // Rethrows checked exceptions without declaring them.
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(final Throwable thrown) throws T {
    // The cast to T is erased at runtime, so the original exception propagates unchanged; the
    // RuntimeException return type only allows the "throw sneakyThrow(...)" form at call sites.
    throw (T) thrown;
  }

  public static final class Companion {}
}
