/*
 * Tests the session vault commands. Each session is stored as a file in the no-backup directory,
 * named from the scope's storageId, and encrypted under a keystore key that the tests count
 * through AndroidKeyStoreProvider.KEYS. Cases check what a command answers, whether the file
 * exists, and how many keys remain. That shows refused input creates nothing, and that a deleted,
 * expired or moved session leaves no file and no key of its own.
 */
package com.lornebex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import devicekeystore.AndroidKeyStoreProvider;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Instant;
import java.time.temporal.ChronoUnit;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SessionVaultTest {
    static final String BACKEND = "https://api.example.com";
    static final String ACCOUNT = "0b7c5e62-3f1a-4c2e-9d8f-1a2b3c4d5e6f";
    /**
     * The token is 43 characters long, so a short token fails the write.
     */
    static final String TOKEN = "abcdefghijklmnopqrstuvwxyz0123456789ABCDEFG";
    PluginHost host;

    @Before
    public void setUp() throws Exception {
        host = new PluginHost();
    }

    static JSONObject scope(String backend, String account) throws Exception {
        return new JSONObject().put("schemaVersion", 1).put("backend", backend).put("accountId", account);
    }

    static JSONObject session(String userId, String token, String expiresAt) throws Exception {
        // user.id must equal the scope's accountId, as the refused write with another id shows.
        return new JSONObject().put("token", token).put("expiresAt", expiresAt)
                .put("user", new JSONObject().put("id", userId).put("email", "ada@example.com"));
    }

    JSONObject write(String backend, JSONObject session) throws Exception {
        return host.execute("session_write", scope(backend, ACCOUNT).put("session", session));
    }

    JSONObject read(String backend, String account) throws Exception {
        return host.execute("session_read", scope(backend, account));
    }

    File file(String backend) throws Exception {
        // storageId names the file, so two backends with one account get two files.
        return new File(host.activity.getNoBackupFilesDir(), "session-v1-" + new SessionScope(backend, ACCOUNT).storageId() + ".json");
    }

    @Test
    public void writeReadAndDeleteRoundTrip() throws Exception {
        JSONObject session = session(ACCOUNT, TOKEN, "2099-01-01T00:00:00Z");
        assertEquals("{\"status\":\"stored\"}", write(BACKEND, session).toString());
        assertTrue(file(BACKEND).exists());
        // The token must not appear in the file as plain text.
        assertFalse(new String(Files.readAllBytes(file(BACKEND).toPath())).contains(TOKEN));
        // A trailing slash on the backend and an uppercase account id still read the same session.
        JSONObject read = read(BACKEND + "/", ACCOUNT.toUpperCase());
        assertEquals("available", read.getString("status"));
        assertEquals(session.toString(), read.getJSONObject("session").toString());
        // A different backend is a different scope and reads absent, not an error.
        assertEquals("absent", read("https://other.example.com", ACCOUNT).getString("status"));
        assertEquals("{\"status\":\"deleted\"}", host.execute("session_delete", scope(BACKEND, ACCOUNT)).toString());
        // After a delete, the reply keeps the session field, set to null.
        assertEquals("{\"status\":\"absent\",\"session\":null}", read(BACKEND, ACCOUNT).toString());
        // Deleting the session removes its key as well as its file.
        assertTrue(AndroidKeyStoreProvider.KEYS.isEmpty());
    }

    @Test
    public void invalidInputIsRefusedBeforeAnyKeyOrFile() throws Exception {
        String future = "2099-01-01T00:00:00Z";
        // The cases are refused for these reasons, in order: http, a query string, a user id other
        // than the account, a short token, an expiry already past, an extra session key, an
        // account that is not a UUID, and an extra key on delete.
        assertEquals("INVALID_INPUT", PluginHost.code(write("http://api.example.com", session(ACCOUNT, TOKEN, future))));
        assertEquals("INVALID_INPUT", PluginHost.code(write("https://api.example.com?x=1", session(ACCOUNT, TOKEN, future))));
        assertEquals("INVALID_INPUT", PluginHost.code(write(BACKEND, session("1b7c5e62-3f1a-4c2e-9d8f-1a2b3c4d5e6f", TOKEN, future))));
        assertEquals("INVALID_INPUT", PluginHost.code(write(BACKEND, session(ACCOUNT, "short", future))));
        assertEquals("INVALID_INPUT", PluginHost.code(write(BACKEND, session(ACCOUNT, TOKEN, "2000-01-01T00:00:00Z"))));
        assertEquals("INVALID_INPUT", PluginHost.code(write(BACKEND, session(ACCOUNT, TOKEN, future).put("refresh", "x"))));
        assertEquals("INVALID_INPUT", PluginHost.code(host.execute("session_read", scope(BACKEND, "not-a-uuid"))));
        assertEquals("INVALID_INPUT", PluginHost.code(host.execute("session_delete", scope(BACKEND, ACCOUNT).put("extra", 1))));
        // Refused input creates neither a key nor a file.
        assertTrue(AndroidKeyStoreProvider.KEYS.isEmpty());
        assertFalse(file(BACKEND).exists());
    }

    @Test
    public void expiredSessionReadsReauthRequiredAndLeavesNothing() throws Exception {
        // The expiry is in whole seconds and one to two seconds ahead, so the write is still
        // accepted.
        String expiresAt = Instant.now().plusSeconds(2).truncatedTo(ChronoUnit.SECONDS).toString();
        write(BACKEND, session(ACCOUNT, TOKEN, expiresAt));
        while (!Instant.now().isAfter(Instant.parse(expiresAt))) Thread.sleep(50);
        // Once past expiry, the read answers reauthRequired and removes the stored session.
        assertEquals("{\"status\":\"reauthRequired\",\"session\":null}", read(BACKEND, ACCOUNT).toString());
        assertFalse(file(BACKEND).exists());
        // The expired session's key is removed too.
        assertTrue(AndroidKeyStoreProvider.KEYS.isEmpty());
    }

    @Test
    public void ciphertextMovedToAnotherScopeReadsReauthRequired() throws Exception {
        String other = "https://other.example.com";
        write(BACKEND, session(ACCOUNT, TOKEN, "2099-01-01T00:00:00Z"));
        write(other, session(ACCOUNT, TOKEN, "2099-01-01T00:00:00Z"));
        // Copying one scope's ciphertext over another's leaves a file that the other scope cannot
        // decrypt.
        Files.copy(file(BACKEND).toPath(), file(other).toPath(), StandardCopyOption.REPLACE_EXISTING);
        assertEquals("reauthRequired", read(other, ACCOUNT).getString("status"));
        // The unreadable file is deleted.
        assertFalse(file(other).exists());
        // The single remaining key is the first scope's own.
        assertEquals(1, AndroidKeyStoreProvider.KEYS.size());
        // The original scope still reads its session, so the cleanup touched only the other scope.
        assertEquals("available", read(BACKEND, ACCOUNT).getString("status"));
    }
}
