/*
 * A checked exception carrying only a message. AppClipManager.queryAppClips throws it when the
 * clip list is null or empty.
 */
package com.dormevio.zhiyue.android.model.exception;

/**
 * Raised when the app's clips can be had neither from the startup nor from the server.
 */
public class GetAppClipsFailedException extends Exception {
	private static final long serialVersionUID = 1L;

	public GetAppClipsFailedException(String message) {
		super(message);
	}
}
