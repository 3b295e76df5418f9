/*
 * Downloads an announced APK over HTTPS into a PackageInstaller session and commits it only when
 * the byte count and the SHA-256 match what the request announced. handle checks every field
 * before it opens a session or a connection, so a refused request costs no download. While the
 * download runs, handle writes the progress fields, which other threads read because they are
 * volatile. abandonOpenSessions, run on resume, removes sessions that never reached commit and
 * zeroes that progress. After a commit, the installer reports back through a broadcast carrying
 * STATUS_ACTION, and statusReceiver opens the confirmation screen.
 */
package com.lornebex.app;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInstaller;
import android.os.Build;

import java.io.IOException;
import java.math.BigInteger;
import java.net.URI;
import java.net.URISyntaxException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * In-app update from an APK that the app's backend names. The download streams into a
 * PackageInstaller session; only a file of the announced size and SHA-256 is committed, and the
 * system then asks the user to install it.
 */
public final class AppUpdates {
	/**
	 * The same action names both the receiver's filter and the status intent that is committed, so
	 * the two must stay equal.
	 */
	public static final String STATUS_ACTION = "com.lornebex.app.APP_UPDATE_STATUS";
	public final Activity activity;
	// Read by NativePlugin.execute for the inline progress request.
	public volatile long downloadedBytes;
	/**
	 * This holds the announced size while a download runs and is 0 after cleanup.
	 */
	public volatile long downloadSize;
	// The installer's status for a committed session. When it needs the user, the system's
	// confirmation screen is started.
	public final BroadcastReceiver statusReceiver = new BroadcastReceiver() {
		@Override
		@SuppressWarnings("deprecation")
		public void onReceive(Context context, Intent intent) {
			// The single-argument getParcelableExtra is the deprecated form, which is why the
			// method suppresses the deprecation warning.
			final Intent confirmation = intent.getParcelableExtra(Intent.EXTRA_INTENT);
			// A missing status reads as STATUS_FAILURE, so only a pending user action that also
			// carries a confirmation intent starts anything, and every other status is ignored.
			if (intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE) == PackageInstaller.STATUS_PENDING_USER_ACTION && confirmation != null) {
				// NEW_TASK is needed because the receiver is registered on the application
				// context, which is not an activity.
				context.startActivity(confirmation.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
			}
		}
	};
	public AppUpdates(Activity activity) {
		this.activity = activity;
		final var filter = new IntentFilter(STATUS_ACTION);
		if (Build.VERSION.SDK_INT >= 33) {
			// From API 33 the flag keeps the receiver unexported, so it gets only this app's own
			// broadcasts.
			activity.getApplicationContext().registerReceiver(statusReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			activity.getApplicationContext().registerReceiver(statusReceiver, filter);
		}
	}
	public final JSONObject handle(JSONObject request) throws IOException, JSONException, NoSuchAlgorithmException {
		// Any key beyond these five, such as channel, makes the request invalid.
		NativeSecurityKt.requireKnownKeys(request, "schemaVersion", "action", "url", "sha256", "size");
		// A missing field reads as a default that fails its check, so it is INVALID_INPUT too.
		if (request.optInt("schemaVersion") != 1 || !request.optString("action").equals("install")) {
			NativeSecurityKt.throwInvalidInput();
		}
		URI url = null;
		try {
			url = new URI(request.optString("url"));
		} catch (URISyntaxException e) {
		}
		final var sha256 = request.optString("sha256");
		final var size = request.optLong("size");
		// The url is checked as SessionScope checks a backend: https, with a host.
		if (url == null || !"https".equals(url.getScheme()) || url.getHost() == null || !Pattern.compile("[0-9a-f]{64}").matcher(sha256).matches() || size <= 0) {
			NativeSecurityKt.throwInvalidInput();
		}
		final var installer = activity.getPackageManager().getPackageInstaller();
		final var params = new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL);
		params.setSize(size);
		// Closing the session does not discard it: a failure abandons it explicitly, and a success
		// commits it.
		try (final var session = installer.openSession(installer.createSession(params))) {
			try {
				final var digest = MessageDigest.getInstance("SHA-256");
				// Progress is reset before the connection opens, so a progress request reads 0 of
				// size until the bytes arrive.
				downloadedBytes = 0;
				downloadSize = size;
				final var connection = (HttpsURLConnection) url.toURL().openConnection();
				// The session's base.apk is declared with exactly the announced length.
				try (final var input = connection.getInputStream(); final var output = session.openWrite("base.apk", 0, size)) {
					final var buffer = new byte[64 * 1024];
					int read;
					while ((read = input.read(buffer)) != -1) {
						// A download longer than announced is refused before its excess is written.
						if (downloadedBytes + read > size) {
							NativeSecurityKt.throwInvalidInput();
						}
						output.write(buffer, 0, read);
						digest.update(buffer, 0, read);
						downloadedBytes += read;
					}
					// fsync flushes the written bytes before the stream closes and the session is
					// committed.
					session.fsync(output);
				} finally {
					connection.disconnect();
				}
				// A short stream fails here. For example, announcing 200001 bytes while 200000
				// arrive gives downloadedBytes != size. BigInteger(1, …) makes the digest
				// positive, and %064x keeps its leading zeros.
				if (downloadedBytes != size || !String.format("%064x", new BigInteger(1, digest.digest())).equals(sha256)) {
					NativeSecurityKt.throwInvalidInput();
				}
				// setPackage makes the status broadcast explicit, so it reaches only this app's
				// unexported receiver.
				final var status = new Intent(STATUS_ACTION).setPackage(activity.getPackageName());
				// From API 31 the PendingIntent must be FLAG_MUTABLE, because the installer adds
				// its status extras to it.
				session.commit(PendingIntent.getBroadcast(activity, 0, status, PendingIntent.FLAG_UPDATE_CURRENT | (Build.VERSION.SDK_INT >= 31 ? PendingIntent.FLAG_MUTABLE : 0)).getIntentSender());
				// installing means the session is committed, not that the app is installed.
				return new JSONObject().put("status", "installing");
			} catch (Throwable failure) {
				// Nothing of a failed download stays staged.
				session.abandon();
				// The original failure, whether INVALID_INPUT or an IO error, is rethrown after
				// the abandon.
				throw failure;
			}
		}
	}
	/**
	 * Resume cleanup: abandons this app's install sessions that an update left open (a committed
	 * one is the system's now) and sets the progress back to 0.
	 */
	public final void abandonOpenSessions() {
		final var installer = activity.getPackageManager().getPackageInstaller();
		for (final var info : installer.getMySessions()) {
			// isCommitted exists only from API 31, so below that every session of this app is
			// abandoned, committed or not.
			if (Build.VERSION.SDK_INT < 31 || !info.isCommitted()) {
				installer.abandonSession(info.getSessionId());
			}
		}
		downloadedBytes = 0;
		downloadSize = 0;
	}
}
