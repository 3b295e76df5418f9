/*
 * Keeps one encrypted session JSON per backend and account. Each command becomes a SessionScope
 * whose storageId names both an AES-GCM key in the Android Keystore and a file in the no-backup
 * directory, and whose toAad bytes are bound to the ciphertext as associated data. storeSession
 * validates then encrypts, readSession decrypts then revalidates, and deleteSession and every
 * failed read erase file and key through removeSession. All three commands run under the static
 * lock.
 */
package com.lornebex.app;

import android.content.Context;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.AtomicFile;
import android.util.Base64;

import java.io.File;
import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.time.Instant;
import java.util.Arrays;
import java.util.Objects;
import java.util.regex.Pattern;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

import org.json.JSONException;
import org.json.JSONObject;

import kotlin.jvm.internal.Intrinsics;
import kotlin.text.Charsets;

public final class SecureVault {
    /**
     * Static, so these commands run one at a time across every instance; removeSession and
     * sessionFile take no lock themselves and are called here only while it is held.
     */
    public static final Object lock = new Object();

    public final Context context;

    public SecureVault(Context context) {
        this.context = context;
    }

    public final JSONObject storeSession(JSONObject command)
        throws IOException,
            InvalidAlgorithmParameterException,
            InvalidKeyException,
            KeyStoreException,
            NoSuchAlgorithmException,
            NoSuchProviderException,
            UnrecoverableKeyException,
            CertificateException,
            BadPaddingException,
            IllegalBlockSizeException,
            NoSuchPaddingException,
            JSONException {
        synchronized (lock) {
            // Command and session are both checked before the Keystore or disk is touched, so a
            // rejected store creates nothing.
            NativeSecurityKt.requireKnownKeys(command, "schemaVersion", "backend", "accountId", "session");
            var scope = SessionScope.Companion.fromJson(command);
            var session = command.getJSONObject("session");
            validateSession(scope, session);
            var keyStore = KeyStore.getInstance("AndroidKeyStore");
            keyStore.load(null);
            var alias = "Calendrier/session/v1/" + scope.storageId();
            // A missing alias gives null, and an entry that is not a SecretKey is treated the same
            // way, so both lead to a new key under that alias.
            var key = keyStore.getKey(alias, null) instanceof SecretKey existing ? existing : null;
            if (key == null) {
                var generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
                // Randomized encryption is required, so the Keystore picks each IV itself; the
                // cipher is therefore initialised without one and the IV is read back with getIV.
                generator.init(new KeyGenParameterSpec.Builder(
                    alias,
                    KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                    .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                    .setRandomizedEncryptionRequired(true)
                    .build());
                key = generator.generateKey();
            }
            var plaintext = session.toString().getBytes(Charsets.UTF_8);
            try {
                var cipher = Cipher.getInstance("AES/GCM/NoPadding");
                cipher.init(Cipher.ENCRYPT_MODE, key);
                // The same AAD must be supplied on decrypt, so a file read under another scope, or
                // after toAad changes, fails the tag check.
                cipher.updateAAD(scope.toAad());
                var ciphertext = cipher.doFinal(plaintext);
                // Only schemaVersion, the IV and the ciphertext with its appended GCM tag are
                // stored; readSession expects exactly these key names.
                var envelope = new JSONObject()
                    .put("schemaVersion", 1)
                    .put("iv", Base64.encodeToString(cipher.getIV(), Base64.NO_WRAP))
                    .put("ciphertext", Base64.encodeToString(ciphertext, Base64.NO_WRAP));
                NativeSecurityKt.writeAtomically(
                    sessionFile(scope),
                    envelope.toString().getBytes(Charsets.UTF_8));
                return new JSONObject().put("status", "stored");
            } finally {
                Arrays.fill(plaintext, (byte) 0);
            }
        }
    }

    /**
     * Answers absent when no file exists, available with the decrypted session, or reauthRequired
     * after erasing file and key when reading, decrypting or revalidating fails. Errors in the
     * command itself happen outside the inner try and are rethrown unchanged by the outer catch.
     */
    public final JSONObject readSession(JSONObject command) {
        try {
            synchronized (lock) {
                NativeSecurityKt.requireKnownKeys(command, "schemaVersion", "backend", "accountId");
                var scope = SessionScope.Companion.fromJson(command);
                var file = sessionFile(scope);
                // The .bak sibling counts as present because AtomicFile can recover the file from
                // it when reading.
                if (!file.getBaseFile().exists() && !new File(file.getBaseFile().getPath() + ".bak").exists()) {
                    return new JSONObject().put("status", "absent").put("session", JSONObject.NULL);
                }
                try {
                    // A valid session is at most 2048 bytes, so its ciphertext with a 16-byte tag
                    // is 2064 bytes, or 2752 Base64 characters; a file over 8192 bytes cannot be a
                    // valid envelope and ends in the catch below.
                    if (file.getBaseFile().length() > 8192L) {
                        throw new NativeFailure("INVALID_INPUT");
                    }
                    var envelope = new JSONObject(new String(file.readFully(), Charsets.UTF_8));
                    NativeSecurityKt.requireKnownKeys(envelope, "schemaVersion", "iv", "ciphertext");
                    if (envelope.getInt("schemaVersion") != 1) {
                        // throwInvalidInput() always throws
                        NativeSecurityKt.throwInvalidInput();
                        throw null;
                    }
                    var keyStore = KeyStore.getInstance("AndroidKeyStore");
                    keyStore.load(null);
                    var key = keyStore.getKey("Calendrier/session/v1/" + scope.storageId(), null);
                    if (!(key instanceof SecretKey secretKey)) {
                        throw new NativeFailure("INVALID_INPUT");
                    }
                    var iv = Base64.decode(envelope.getString("iv"), Base64.NO_WRAP);
                    // storeSession saves the 12-byte IV the Keystore generates for GCM, so any
                    // other length is rejected.
                    if (iv.length != 12) {
                        NativeSecurityKt.throwInvalidInput();
                        throw null;
                    }
                    var cipher = Cipher.getInstance("AES/GCM/NoPadding");
                    // doFinal throws AEADBadTagException if the ciphertext, IV or AAD differ from
                    // what was encrypted.
                    cipher.init(Cipher.DECRYPT_MODE, secretKey, new GCMParameterSpec(128, iv));
                    cipher.updateAAD(scope.toAad());
                    var plaintext = cipher.doFinal(Base64.decode(envelope.getString("ciphertext"), Base64.NO_WRAP));
                    try {
                        var session = new JSONObject(
                            new String(Objects.requireNonNull(plaintext), Charsets.UTF_8));
                        // Revalidating also expires sessions: once expiresAt is no longer after
                        // now, validateSession throws and the read ends in reauthRequired with the
                        // entry erased.
                        validateSession(scope, session);
                        return new JSONObject().put("status", "available").put("session", session);
                    } finally {
                        Arrays.fill(plaintext, (byte) 0);
                    }
                } catch (Exception source) {
                    // Any failure above, from file size to tag mismatch, erases file and key; if
                    // erasing itself throws, the error leaves through the outer catch instead of a
                    // status.
                    removeSession(scope);
                    return new JSONObject().put("status", "reauthRequired").put("session", JSONObject.NULL);
                }
            }
        } catch (Throwable undeclared) {
            throw sneakyThrow(undeclared);
        }
    }

    public final JSONObject deleteSession(JSONObject command)
        throws NativeFailure,
            IOException,
            KeyStoreException,
            NoSuchAlgorithmException,
            CertificateException,
            JSONException {
        synchronized (lock) {
            NativeSecurityKt.requireKnownKeys(command, "schemaVersion", "backend", "accountId");
            removeSession(SessionScope.Companion.fromJson(command));
            return new JSONObject().put("status", "deleted");
        }
    }

    /**
     * The key is deleted only after the base file is confirmed gone, so a failed delete throws
     * PLATFORM_OPERATION_FAILED and leaves the key able to open whatever remains.
     */
    public final void removeSession(SessionScope scope)
        throws NativeFailure,
            IOException,
            KeyStoreException,
            NoSuchAlgorithmException,
            CertificateException,
            JSONException {
        sessionFile(scope).delete();
        if (sessionFile(scope).getBaseFile().exists()) {
            throw new NativeFailure("PLATFORM_OPERATION_FAILED");
        }
        var keyStore = KeyStore.getInstance("AndroidKeyStore");
        keyStore.load(null);
        keyStore.deleteEntry("Calendrier/session/v1/" + scope.storageId());
    }

    /**
     * Builds a new AtomicFile on each call, named session-v1- then storageId then .json, in the
     * directory excluded from automatic backup.
     */
    public final AtomicFile sessionFile(SessionScope scope)
        throws IOException, NoSuchAlgorithmException, JSONException {
        return new AtomicFile(
            new File(context.getNoBackupFilesDir(), "session-v1-" + scope.storageId() + ".json"));
    }

    /**
     * Throws unless requireKnownKeys accepts token, expiresAt and user, then id and email for
     * user; user.id equals the scope's lowercased accountId, so an uppercase id fails; the token
     * is 43 to 128 letters, digits, underscores or hyphens; expiresAt parses as an instant
     * strictly after now; and the JSON text is at most 2048 UTF-8 bytes. Any exception is rethrown
     * unchanged.
     */
    public static void validateSession(SessionScope scope, JSONObject value) {
        try {
            NativeSecurityKt.requireKnownKeys(value, "token", "expiresAt", "user");
            var user = value.getJSONObject("user");
            NativeSecurityKt.requireKnownKeys(user, "id", "email");
            if (
                !Intrinsics.areEqual(user.getString("id"), scope.accountId)
                    || user.getString("email").codePointCount(0, user.getString("email").length()) > 254
                    || !Pattern.compile("[A-Za-z0-9_-]{43,128}").matcher(value.getString("token")).matches()
                    || !Instant.parse(value.getString("expiresAt")).isAfter(Instant.now())
                    || value.toString().getBytes(Charsets.UTF_8).length > 2048
            ) {
                // throwInvalidInput() always throws
                NativeSecurityKt.throwInvalidInput();
                throw null;
            }
        } catch (Throwable undeclared) {
            throw sneakyThrow(undeclared);
        }
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    public static final class Companion {}
}
