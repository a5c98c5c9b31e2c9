/*
 * A checked exception carrying only a message, so callers must catch or declare it.
 */
package com.dormevio.zhiyue.android.model.exception;

/**
 * Raised when a page of a clip cannot be had from the server.
 */
public class GetClipFailedException extends Exception {
	private static final long serialVersionUID = 1L;

	public GetClipFailedException(String message) {
		super(message);
	}
}
