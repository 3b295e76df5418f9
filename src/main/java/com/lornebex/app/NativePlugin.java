/*
 * A Tauri plugin with a single command, execute, whose args carry an action and a request.
 * Update-progress queries are answered at once, the notification-permission request runs on the
 * calling thread, and every other invoke is wrapped in an InvokeTask and queued: app_update goes
 * on updateExecutor and the rest on commandExecutor. runCommand dispatches each action to the
 * reminder registry, the session vault, the widget store or the app updater. It turns each failure
 * into an {"error":{"code":...}} result instead of rejecting the invoke.
 */
package com.lornebex.app;

import android.app.Activity;
import android.content.Context;
import android.os.Build;

import app.tauri.annotation.Command;
import app.tauri.annotation.Permission;
import app.tauri.annotation.PermissionCallback;
import app.tauri.annotation.TauriPlugin;
import app.tauri.plugin.Invoke;
import app.tauri.plugin.JSObject;
import app.tauri.plugin.Plugin;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

import kotlin.jvm.internal.Intrinsics;


/**
 * Declares POST_NOTIFICATIONS under the alias "notifications", the alias runCommand passes to
 * requestPermissionForAliases.
 */
@TauriPlugin(permissions = {@Permission(strings = "android.permission.POST_NOTIFICATIONS", alias = "notifications")})
public final class NativePlugin extends Plugin {
	public static final class Companion {
	}
	public final Activity activity;
	// One updater per plugin. Its downloadedBytes and downloadSize fields are read directly to
	// answer progress queries.
	public final AppUpdates appUpdates;
	public NativePlugin(Activity activity) {
		super(activity);
		this.activity = activity;
		this.appUpdates = new AppUpdates(this.activity);
	}
	// Queues two background tasks, each in its own try, so if the first executor rejects its task
	// the second is still queued. Rejections are ignored.
	@Override public final void onResume(TauriActivity tauriActivity) {
		try {
			updateExecutor.execute(new BackgroundTask(6, this));
		} catch (Exception e) {
		}
		try {
			commandExecutor.execute(new BackgroundTask(7, tauriActivity));
		} catch (Exception e) {
		}
	}
	@Command public final void execute(Invoke invoke) throws JSONException {
		// Progress is answered on the calling thread. If it were queued, it would wait behind a
		// running update, because updateExecutor has only one thread.
		if (Intrinsics.areEqual(invoke.getArgs().optString("action"), "app_update")) {
			final var request = invoke.getArgs().optJSONObject("request");
			if (Intrinsics.areEqual((request == null ? null : request.optString("action")), "progress")) {
				resolveInvoke(invoke, (new JSONObject()).put("downloaded", appUpdates.downloadedBytes).put("total", appUpdates.downloadSize));
				return;
			}
		}
		if (Intrinsics.areEqual(invoke.getArgs().optString("action"), "native_request_notification_permission")) {
			runCommand(invoke);
			return;
		}
		// When the chosen queue is full (32 waiting commands or 2 waiting updates), execute throws
		// and the caller gets PLATFORM_OPERATION_FAILED.
		try {
			(Intrinsics.areEqual(invoke.getArgs().optString("action"), "app_update") ? updateExecutor : commandExecutor).execute(new InvokeTask(this, invoke));
		} catch (Exception e) {
			resolveInvoke(invoke, (new JSONObject()).put("error", (new JSONObject()).put("code", "PLATFORM_OPERATION_FAILED")));
		}
	}
	// The callback named in requestPermissionForAliases. It marks missed reminders, ignoring any
	// errors, then reports the current permission state.
	@PermissionCallback public final void permissionDone(Invoke invoke) throws JSONException {
		try {
			(new ReminderRegistry(activity)).markMissedReminders();
		} catch (Exception e) {
		}
		resolveInvoke(invoke, (new JSONObject()).put("permission", (new ReminderRegistry(activity)).getNotificationPermission()));
	}
	public final void runCommand(Invoke invoke) {
		try {
			final Context context = this.activity;
			try {
				final var object = invoke.getArgs();
				// Only the keys action and request may appear. Keys are not required to be
				// present, though: if request is missing, getJSONObject throws and the result is
				// PLATFORM_OPERATION_FAILED.
				NativeSecurityKt.requireKnownKeys(object, "action", "request");
				final JSONObject request = object.getJSONObject("request");
				final String action = object.getString("action");
				final var registry = new ReminderRegistry(context);
				final var vault = new SecureVault(context);
				if (action.equals("native_request_notification_permission")) {
					NativeSecurityKt.requireKnownKeys(request, "schemaVersion");
					if (request.getInt("schemaVersion") != 1) {
						NativeSecurityKt.throwInvalidInput();
					}
					// On API 33 and above, records synchronously that permission was asked, then
					// starts the system request. The answer arrives later through permissionDone.
					if (Build.VERSION.SDK_INT >= 33) {
						context.getSharedPreferences("capability-permissions", Context.MODE_PRIVATE).edit().putBoolean("notificationAsked", true).commit();
						requestPermissionForAliases(new String[] {"notifications"}, invoke, "permissionDone");
						return;
					}
					// Below API 33 there is no runtime request, so the current state is reported
					// right away.
					resolveInvoke(invoke, (new JSONObject()).put("permission", registry.getNotificationPermission()));
					return;
				}
				switch (action) {
					case "take_reminder_activation": {
						NativeSecurityKt.requireKnownKeys(request, "schemaVersion");
						if (request.getInt("schemaVersion") != 1) {
							NativeSecurityKt.throwInvalidInput();
						}
						// An activation is read only when the plugin's activity is MainActivity;
						// otherwise the result is JSON null.
						MainActivity mainActivity = null;
						if (context instanceof MainActivity) {
							mainActivity = (MainActivity) context;
						}
						Object activation;
						if (mainActivity == null || (activation = mainActivity.consumeActivation()) == null) {
							activation = JSONObject.NULL;
						}
						resolveInvoke(invoke, (new JSONObject()).put("activation", activation));
						return;
					}
					case "reminders_cancel":
						resolveInvoke(invoke, registry.removeReminders(request));
						return;
					case "widget_publish":
						resolveInvoke(invoke, WidgetStore.publish(context, request));
						return;
					case "session_read":
						resolveInvoke(invoke, vault.readSession(request));
						return;
					case "reminders_status":
						resolveInvoke(invoke, registry.getStatus(request));
						return;
					case "session_write":
						resolveInvoke(invoke, vault.storeSession(request));
						return;
					case "reminders_reconcile":
						resolveInvoke(invoke, registry.replaceReminders(request));
						return;
					case "app_update":
						resolveInvoke(invoke, this.appUpdates.handle(request));
						return;
					case "session_delete":
						resolveInvoke(invoke, vault.deleteSession(request));
						return;
					case "widget_take_activation": {
						NativeSecurityKt.requireKnownKeys(request, "schemaVersion");
						if (request.getInt("schemaVersion") != 1) {
							NativeSecurityKt.throwInvalidInput();
						}
						resolveInvoke(invoke, WidgetStore.takePendingActivation());
						return;
					}
					// Unknown actions leave the switch and reach throwInvalidInput below.
					default:
						break;
				}
				NativeSecurityKt.throwInvalidInput();
			} catch (NativeFailure failure) {
				final var error = (new JSONObject()).put("code", failure.code);
				final Long currentRevision = failure.currentRevision;
				if (currentRevision != null) {
					error.put("currentRevision", currentRevision.longValue());
				}
				resolveInvoke(invoke, (new JSONObject()).put("error", error));
			} catch (Exception e) {
				resolveInvoke(invoke, (new JSONObject()).put("error", (new JSONObject()).put("code", "PLATFORM_OPERATION_FAILED")));
			}
		} catch (Throwable thrown) {
			throw sneakyThrow(thrown);
		}
	}
	// Serialises the result to a string and parses it into a JSObject for the bridge.
	public static void resolveInvoke(Invoke invoke, JSONObject result) throws JSONException {
		invoke.resolve(new JSObject(result.toString()));
	}
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
	// One worker thread with at most 32 queued commands. Because the core and maximum sizes are
	// equal, the zero keep-alive has no effect.
	public static final ThreadPoolExecutor commandExecutor = new ThreadPoolExecutor(1, 1, 0L, TimeUnit.MILLISECONDS, new ArrayBlockingQueue<>(32));
	// One worker thread with at most 2 queued update tasks.
	public static final ThreadPoolExecutor updateExecutor = new ThreadPoolExecutor(1, 1, 0L, TimeUnit.MILLISECONDS, new ArrayBlockingQueue<>(2));
}
