/*
 * A checked failure that carries an error code for plugin responses, plus an optional current
 * revision, which is null when the one-argument constructor is used.
 */
package com.lornebex.app;

public final class NativeFailure extends Exception {
	public final String code;
	public final Long currentRevision;
	public NativeFailure(String code) {
		super(code);
		this.code = code;
		this.currentRevision = null;
	}
	public NativeFailure(Long currentRevision, String code) {
		super(code);
		this.code = code;
		this.currentRevision = currentRevision;
	}
}
