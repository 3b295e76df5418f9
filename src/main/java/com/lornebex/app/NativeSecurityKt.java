/*
 * Static helpers for the native code: crash-safe file replacement, SHA-256 hex hashing, and input
 * checks that throw NativeFailure("INVALID_INPUT") without declaring it.
 */
package com.lornebex.app;

import android.util.AtomicFile;

import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.regex.Pattern;

import org.json.JSONObject;

import kotlin.collections.ArraysKt;
import kotlin.sequences.SequencesKt;
import kotlin.text.Charsets;

public final class NativeSecurityKt {
	/**
	 * On success finishWrite commits the new bytes; on failure failWrite drops the partial write,
	 * the old file stays as it was, and the exception is rethrown.
	 */
	public static void writeAtomically(AtomicFile file, byte[] bytes) throws IOException {
		final var stream = file.startWrite();
		try  {
			stream.write(bytes);
			file.finishWrite(stream);
		} catch (Exception t)  {
			file.failWrite(stream);
			throw t;
		}
	}
	/**
	 * Hashes the UTF-8 bytes of the value. %02x turns every byte, negative ones included, into two
	 * lowercase hex digits, so the result is always 64 characters.
	 */
	public static String sha256Hex(String value) throws IOException, NoSuchAlgorithmException {
		final var digestBytes = MessageDigest.getInstance("SHA-256").digest(value.getBytes(Charsets.UTF_8));
		final var builder = new StringBuilder();
		for (byte b : digestBytes) {
			builder.append(String.format("%02x", b));
		}
		return builder.toString();
	}
	/**
	 * Accepts 1 to 160 characters drawn from letters, digits, underscore, period, colon and
	 * hyphen. An empty string fails.
	 */
	public static void validateIdentifier(String value) {
		if (!Pattern.compile("[A-Za-z0-9_.:-]{1,160}").matcher(value).matches()) {
			throwInvalidInput();
		}
	}
	// Always throws NativeFailure("INVALID_INPUT") without declaring it.
	public static void throwInvalidInput() {
		try  {
			throw new NativeFailure("INVALID_INPUT");
		} catch (Throwable thrown) {
			throw sneakyThrow(thrown);
		}
	}
	/**
	 * Rejects only unexpected keys. It never requires an allowed key to be present, so an empty
	 * object passes. With no allowed names, any key fails.
	 */
	public static void requireKnownKeys(JSONObject object, String... allowed) {
		final var keyIterator = SequencesKt.constrainOnce(SequencesKt.asSequence(object.keys())).iterator();
		while (keyIterator.hasNext())  {
			final var key = keyIterator.next();
			if (!ArraysKt.contains(allowed, key)) {
				throwInvalidInput();
			}
		}
	}
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
