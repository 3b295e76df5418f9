/*
 * Tests the app_update command against a local HTTPS server that serves a fixed 200000-byte APK.
 * Each case checks three things: the commit broadcast, the sessions that remain, and the server's
 * request count. Together these show whether a download was started, verified and committed, or
 * abandoned.
 */
package com.lornebex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.PackageInstaller;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.Random;

import javax.net.ssl.HttpsURLConnection;

import mockwebserver3.MockResponse;
import mockwebserver3.MockWebServer;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;
import okio.Buffer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppUpdateTest {
    /**
     * Seeding Random with 7 gives the same bytes, and so the same hash, on every run.
     */
    final byte[] apk = new byte[200_000];
    Application app;
    PluginHost host;
    MockWebServer server = new MockWebServer();

    @Before
    public void setUp() throws Exception {
        new Random(7).nextBytes(apk);
        app = RuntimeEnvironment.getApplication();
        host = new PluginHost();
        // The device trusts the server's certificate, as its trust store would trust a real one.
        HeldCertificate certificate = new HeldCertificate.Builder().addSubjectAlternativeName("localhost").build();
        server.useHttps(new HandshakeCertificates.Builder().heldCertificate(certificate).build().sslSocketFactory());
        // AppUpdates opens a plain HttpsURLConnection, so trust comes from this default socket
        // factory.
        HttpsURLConnection.setDefaultSSLSocketFactory(new HandshakeCertificates.Builder().addTrustedCertificate(certificate.certificate()).build().sslSocketFactory());
        // setUp queues one response, and tests that install more than once must queue the rest
        // themselves.
        server.enqueue(new MockResponse.Builder().body(new Buffer().write(apk)).build());
        server.start();
    }

    @After
    public void tearDown() {
        server.close();
    }

    JSONObject install(String sha256, long size) throws Exception {
        return host.execute("app_update", new JSONObject().put("schemaVersion", 1).put("action", "install")
                .put("url", server.url("/app.apk").toString().replace("127.0.0.1", "localhost")).put("sha256", sha256).put("size", size));
    }

    static String sha256(byte[] bytes) throws Exception {
        // The formatting matches AppUpdates, so a correct hash compares equal as a string.
        return String.format("%064x", new BigInteger(1, MessageDigest.getInstance("SHA-256").digest(bytes)));
    }

    PackageInstaller installer() {
        return app.getPackageManager().getPackageInstaller();
    }

    boolean committed() {
        // A commit is detected through the status broadcast, so an abandoned session never counts.
        return shadowOf(app).getBroadcastIntents().stream().anyMatch(intent -> AppUpdates.STATUS_ACTION.equals(intent.getAction()));
    }

    JSONObject progress() throws Exception {
        // The progress request carries no schemaVersion and still gets an answer.
        return host.execute("app_update", new JSONObject().put("action", "progress"));
    }

    @Test
    public void installCommitsTheVerifiedDownloadAndResumeCleansUp() throws Exception {
        assertEquals("{\"status\":\"installing\"}", install(sha256(apk), apk.length).toString());
        assertTrue(committed());
        assertEquals("{\"downloaded\":200000,\"total\":200000}", progress().toString());
        // This extra uncommitted session must be removed by the cleanup that the resume queues.
        int leftover = installer().createSession(new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL));
        host.controller.pause().resume();
        // drain waits for the queued cleanup, because getSessionInfo is checked right after.
        PluginHost.drain();
        assertNull(installer().getSessionInfo(leftover));
        // Cleanup resets both progress fields to 0.
        assertEquals("{\"downloaded\":0,\"total\":0}", progress().toString());
    }

    @Test
    public void downloadOfAnotherHashOrSizeIsAbandonedUncommitted() throws Exception {
        // Three installs need three responses: the one from setUp plus these two.
        server.enqueue(new MockResponse.Builder().body(new Buffer().write(apk)).build());
        server.enqueue(new MockResponse.Builder().body(new Buffer().write(apk)).build());
        // With a wrong hash, the full 200000 bytes are downloaded and then refused at the digest
        // check.
        assertEquals("INVALID_INPUT", PluginHost.code(install(sha256(new byte[1]), apk.length)));
        // Announcing one byte more than arrives lets the stream end short, so the count check
        // refuses it.
        assertEquals("INVALID_INPUT", PluginHost.code(install(sha256(apk), apk.length + 1)));
        // Announcing one byte less makes the last read overshoot, so the download is refused
        // before that read is written.
        assertEquals("INVALID_INPUT", PluginHost.code(install(sha256(apk), apk.length - 1)));
        // All three reached the server, unlike the input failures in the next test, which are
        // refused first.
        assertEquals(3, server.getRequestCount());
        assertFalse(committed());
        // No session remains, because each failure abandoned its own.
        assertTrue(installer().getMySessions().isEmpty());
    }

    @Test
    public void invalidRequestIsRefusedBeforeAnyDownload() throws Exception {
        String hash = sha256(apk);
        // The size of 1 is never used, because every variant is refused before any download.
        JSONObject valid = new JSONObject().put("schemaVersion", 1).put("action", "install").put("url", "https://updates.example.com/app.apk").put("sha256", hash).put("size", 1);
        // Each variant starts from a copy of valid and breaks one field or adds one key.
        JSONObject[] invalid = {
            new JSONObject(valid.toString()).put("url", "http://updates.example.com/app.apk"),
            new JSONObject(valid.toString()).put("url", "https:///app.apk"),
            new JSONObject(valid.toString()).put("sha256", hash.toUpperCase()),
            new JSONObject(valid.toString()).put("size", 0),
            new JSONObject(valid.toString()).put("action", "rollback"),
            new JSONObject(valid.toString()).put("schemaVersion", 2),
            new JSONObject(valid.toString()).put("channel", "beta"),
        };
        for (JSONObject request : invalid) {
            assertEquals(request.toString(), "INVALID_INPUT", PluginHost.code(host.execute("app_update", request)));
        }
        // A missing sha256 reads as an empty string, which fails the 64-digit pattern.
        valid.remove("sha256");
        assertEquals("INVALID_INPUT", PluginHost.code(host.execute("app_update", valid)));
        // No request reached the server, which shows that every check runs before the connection
        // opens.
        assertEquals(0, server.getRequestCount());
        assertTrue(installer().getMySessions().isEmpty());
    }
}
