/*
 * Sets up edge-to-edge system bars and then records deep-link intents for later pickup. Reminder
 * links are kept as a copy in pendingIntent under lock; consumeActivation takes that copy once,
 * checks it against the stored reminder state and returns a small JSON activation. Widget links
 * are checked field by field and stored as JSON in WidgetStore.pendingActivation. The widget path
 * runs only for a fresh launch or a new intent. Reminder links are always recorded.
 */
package com.lornebex.app;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;

import unnamed.BarStyle;
import unnamed.DarkModeDetector;
import unnamed.EdgeToEdgeApi26;
import unnamed.EdgeToEdgeApi28;
import unnamed.EdgeToEdgeApi29;
import unnamed.EdgeToEdgeApi30;
import unnamed.EdgeToEdgeImpl;
import unnamed.EdgeToEdgeLegacy;
import unnamed.InsetsDispatch;
import unnamed.InsetsSetup;
import unnamed.ScrimColors;

public final class MainActivity extends TauriActivity {
	/**
	 * Compared with the masked launch flags: a zero result means
	 * FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY is not set.
	 */
	public static final int NO_FLAGS = 0;
	/**
	 * Guards pendingIntent. handleIntent writes it on the activity's thread, and consumeActivation
	 * reads and clears it when the plugin's command executor calls it.
	 */
	public final Object lock = new Object();
	/**
	 * Copy of the latest reminder "open" intent, or null when none is waiting. A newer one
	 * replaces it.
	 */
	public Intent pendingIntent;
	@Override
	public final void onCreate(Bundle savedInstanceState) {
		// Edge-to-edge: transparent status bar, scrimmed navigation bar.
		BarStyle statusBarStyle = new BarStyle(0, 0, DarkModeDetector.INSTANCE);
		BarStyle navigationBarStyle = new BarStyle(ScrimColors.light, ScrimColors.dark, DarkModeDetector.INSTANCE);
		View decorView = getWindow().getDecorView();
		// Both flags come from the same call on the same resources, so both bars follow the same
		// dark-mode result.
		boolean statusBarIsDark = DarkModeDetector.INSTANCE.detect(decorView.getResources());
		boolean navigationBarIsDark = DarkModeDetector.INSTANCE.detect(decorView.getResources());
		int sdk = Build.VERSION.SDK_INT;
		EdgeToEdgeImpl edgeToEdge;
		// Picks the newest implementation the device's API level allows. For example, SDK 29 gets
		// Api29, SDK 27 falls to Api26, and SDK 25 gets the legacy one.
		if (sdk >= 30) {
			edgeToEdge = new EdgeToEdgeApi30();
		} else if (sdk >= 29) {
			edgeToEdge = new EdgeToEdgeApi29();
		} else if (sdk >= 28) {
			edgeToEdge = new EdgeToEdgeApi28();
		} else if (sdk >= 26) {
			edgeToEdge = new EdgeToEdgeApi26();
		} else {
			edgeToEdge = new EdgeToEdgeLegacy();
		}
		Window window = getWindow();
		edgeToEdge.setUp(statusBarStyle, navigationBarStyle, window, decorView, statusBarIsDark, navigationBarIsDark);
		edgeToEdge.adjustLayoutInDisplayCutoutMode(getWindow());
		// The window is configured above, before the base class's onCreate runs.
		super.onCreate(savedInstanceState);
		// True only on a fresh launch: there is no saved state (so this is not a recreation) and
		// the task was not reopened from recents. This stops a restore or a relaunch from history
		// from replaying an old widget activation.
		var isInitialCreation = savedInstanceState == null && (getIntent().getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) == NO_FLAGS;
		handleIntent(getIntent(), isInitialCreation);
		// Sets an insets listener on the content view, then asks for insets to be dispatched so
		// the listener also gets the current values.
		final var content = findViewById(android.R.id.content);
		InsetsSetup.setListener(content, new ContentInsetsListener());
		InsetsDispatch.request(content);
	}
	@Override
	public final void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// setIntent makes later getIntent calls see the new intent. A new intent always counts as
		// fresh, so widget links in it are processed.
		setIntent(intent);
		handleIntent(intent, true);
	}
	public final void handleIntent(Intent intent, boolean shouldOpenSurface) {
		try {
			String scheme;
			final var data = (intent == null ? null : intent.getData());
			// Only the scheme and host are checked for reminder links here. The extras and the
			// full URI are checked later in consumeActivation, against the registry state at that
			// time.
			if ((scheme = (data == null ? null : data.getScheme())) != null && Intrinsics.areEqual(scheme, "calendrier-reminder")) {
				if (Intrinsics.areEqual(data.getHost(), "open")) {
					synchronized ((lock))  {
						pendingIntent = new Intent(intent);
					}
				}
			}
			if (shouldOpenSurface) {
				final var uri = (intent == null ? null : intent.getData());
				if (Intrinsics.areEqual((uri == null ? null : uri.getScheme()), "calendrier-widget") && Intrinsics.areEqual(uri.getHost(), "open")) {
					final var segments = uri.getPathSegments();
					final var action = (segments.size() == 1 ? segments.get(0) : null);
					if (action != null && CollectionsKt.listOf(new String[] {"today", "day", "record", "create"}).contains(action)) {
						final var workspaceHash = uri.getQueryParameter("w");
						// The w parameter is required and must be exactly 64 lowercase hex
						// characters, the shape sha256Hex produces. Without it nothing is stored.
						if (workspaceHash != null && Pattern.compile("[a-f0-9]{64}").matcher(workspaceHash).matches()) {
							final var date = uri.getQueryParameter("d");
							// Bad optional fields become JSON null instead of rejecting the link.
							// d is checked only for the digit shape 4-2-2, not for calendar
							// validity.
							final var safeDate = (date != null && Pattern.compile("\\d{4}-\\d{2}-\\d{2}").matcher(date).matches() ? date : null);
							final var recordId = uri.getQueryParameter("r");
							// r must be in the 8-4-4-4-12 hex UUID form; either letter case is
							// accepted.
							final var safeRecordId = (recordId != null && Pattern.compile("[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12}").matcher(recordId).matches() ? recordId : null);
							final var rawKey = uri.getQueryParameter("k");
							// k is kept only if it has at most 200 characters and no ISO control
							// characters.
							final var key = (rawKey == null || rawKey.length() > 200 || rawKey.chars().anyMatch(ch -> Character.isISOControl((char) ch)) ? null : rawKey);
							// Replaces any earlier pending widget activation while holding
							// WidgetStore.LOCK.
							synchronized ((WidgetStore.LOCK))  {
								WidgetStore.pendingActivation = (new JSONObject()).put("workspaceHash", workspaceHash).put("action", action).put("date", (safeDate == null ? JSONObject.NULL : safeDate)).put("recordId", (safeRecordId == null ? JSONObject.NULL : safeRecordId)).put("key", (key == null ? JSONObject.NULL : key));
							}
						}
					}
				}
			}
		} catch (Throwable thrown) {
			// Rethrows checked exceptions, such as a JSONException from put, unchanged without
			// declaring them.
			throw sneakyThrow(thrown);
		}
	}
	/**
	 * Swaps pendingIntent out under lock, so each stored intent is examined at most once. A
	 * rejected intent is simply dropped. Returns null on any failed check; otherwise returns the
	 * workspace hash, recordId and revision.
	 */
	public final JSONObject consumeActivation() throws NativeFailure, IOException, NoSuchAlgorithmException, JSONException {
		Intent intent;
		synchronized ((lock))  {
			intent = pendingIntent;
			pendingIntent = null;
		}
		if (intent == null) {
			return null;
		}
		final var registry = new ReminderRegistry(this);
		// The registry state is read and every check below is made while ReminderRegistry.lock is
		// held.
		synchronized ((ReminderRegistry.lock))  {
			final var state = registry.readState();
			final var workspaceId = intent.getStringExtra("workspaceId");
			if (workspaceId == null) {
				return null;
			}
			final var reminderId = intent.getStringExtra("reminderId");
			if (reminderId == null) {
				return null;
			}
			final var recordId = intent.getStringExtra("recordId");
			if (recordId == null) {
				return null;
			}
			// A missing revision extra becomes -1, which then has to equal the stored revision.
			final var revision = intent.getLongExtra("reminderRevision", -1L);
			// Drops the intent if the active workspace has changed or the stored revision differs
			// from the one the intent carries.
			if (!Intrinsics.areEqual(state.optString("activeWorkspaceId"), workspaceId) || state.getLong("revision") != revision) {
				return null;
			}
			final var uri = intent.getData();
			// The data URI must match exactly the one rebuilt from the SHA-256 hex of the
			// workspace and reminder ids. This ties the URI to the extras beside it.
			final var expectedUri = ("calendrier-reminder://open/" + NativeSecurityKt.sha256Hex(workspaceId) + "/" + NativeSecurityKt.sha256Hex(reminderId));
			if (!Intrinsics.areEqual((uri == null ? null : uri.toString()), expectedUri)) {
				return null;
			}
			// Copies the items into a list, then takes the first item whose id equals reminderId.
			final var items = new ArrayList<JSONObject>();
			var index = 0;
			final var endExclusive = state.getJSONArray("items").length();
			while (index < endExclusive)  {
				items.add(state.getJSONArray("items").getJSONObject(index++));
			}
			JSONObject reminder = null;
			for (final var element : items)  {
				if (Intrinsics.areEqual(element.getString("id"), reminderId)) {
					reminder = element;
					break;
				}
			}
			// Accepts only a reminder already marked delivered whose recordId equals the extra.
			if (reminder == null || reminder.optBoolean("delivered", false) != true || !Intrinsics.areEqual(reminder.getString("recordId"), recordId)) {
				return null;
			}
			// The workspace goes out as its hash, never as the raw id.
			return (new JSONObject()).put("workspaceHash", NativeSecurityKt.sha256Hex(workspaceId)).put("recordId", recordId).put("revision", revision);
		}
	}
	/**
	 * Generic erasure turns the cast into a no-op, so any Throwable is thrown as it is. The
	 * RuntimeException return type lets callers write throw sneakyThrow(...).
	 */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
