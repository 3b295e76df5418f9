/*
 * Turns a command's schemaVersion, backend and accountId into a normalized, comparable scope.
 * fromJson validates and normalizes the input, toAad renders the scope as JSON bytes, and
 * storageId is derived from that same text, so scopes built from equal fields yield equal AAD and
 * identifiers. equals and hashCode use the same two fields.
 */
package com.lornebex.app;

import java.io.IOException;
import java.net.URI;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

import kotlin.jvm.internal.Intrinsics;
import kotlin.text.Charsets;

public final class SessionScope {
    public final String backend;
    public final String accountId;

    public SessionScope(String backend, String accountId) {
        this.backend = backend;
        this.accountId = accountId;
    }

    public static final class Companion {
        /**
         * A schemaVersion other than 1, a malformed accountId or backend, or any parsing error
         * ends in an exception, and the catch rethrows it unchanged, the checked
         * URISyntaxException included.
         */
        public static SessionScope fromJson(JSONObject value) {
            try {
                if (value.getInt("schemaVersion") != 1) {
                    // throwInvalidInput() always throws
                    NativeSecurityKt.throwInvalidInput();
                    throw null;
                }
                // Lowercasing first lets 123E4567-E89B-12D3-A456-426614174000 pass, with version
                // digit 1 and variant a, and it is kept in lowercase.
                var accountId = value.getString("accountId").toLowerCase(Locale.ROOT);
                if (
                    !Pattern.compile("[0-9a-f]{8}-[0-9a-f]{4}-[1-8][0-9a-f]{3}-[89ab][0-9a-f]{3}-[0-9a-f]{12}")
                        .matcher(accountId)
                        .matches()
                ) {
                    NativeSecurityKt.throwInvalidInput();
                    throw null;
                }
                var backendText = value.getString("backend");
                if (
                    backendText.length() > 512
                        || backendText.codePoints().anyMatch(code -> code < 0x20)
                ) {
                    NativeSecurityKt.throwInvalidInput();
                    throw null;
                }
                var backend = new URI(backendText);
                // getScheme keeps the case as written, so HTTPS is rejected, as is a URI with no
                // host or with user info, a query or a fragment.
                if (
                    backend.getHost() == null
                        || backend.getRawUserInfo() != null
                        || backend.getRawQuery() != null
                        || backend.getRawFragment() != null
                        || !Intrinsics.areEqual(backend.getScheme(), "https")
                ) {
                    NativeSecurityKt.throwInvalidInput();
                    throw null;
                }
                // Trailing slashes are stripped only after validation, so backends ending in /api
                // and /api// map to the same scope, key and file.
                return new SessionScope(backendText.replaceAll("[/]+$", ""), accountId);
            } catch (Throwable undeclared) {
                throw sneakyThrow(undeclared);
            }
        }

        // Rethrows a checked exception without declaring it.
        @SuppressWarnings("unchecked")
        private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }

    public final String storageId()
        throws IOException, NoSuchAlgorithmException, JSONException {
        // Changing toAad changes this identifier too, so existing Keystore aliases and files would
        // no longer be found.
        return NativeSecurityKt.sha256Hex(new String(toAad(), Charsets.UTF_8));
    }

    /**
     * These bytes are the GCM associated data for both encrypt and decrypt, so they must stay
     * stable for stored sessions to open.
     */
    public final byte[] toAad() throws JSONException {
        return new JSONObject()
            .put("schemaVersion", 1)
            .put("backend", backend)
            .put("accountId", accountId)
            .toString()
            .getBytes(Charsets.UTF_8);
    }

    @Override
    public final boolean equals(Object other) {
        return this == other
            || other instanceof SessionScope session
                && Intrinsics.areEqual(backend, session.backend)
                && accountId.equals(session.accountId);
    }

    @Override
    public final int hashCode() {
        return accountId.hashCode() + backend.hashCode() * 31;
    }

    @Override
    public final String toString() {
        return "SessionScope(backend=" + backend + ", accountId=" + accountId + ")";
    }
}
