/*
 * Declared by ZhiyueApi's local-or-remote queries, which go through ContentProviderTemplateMethod.
 * It carries only a message.
 */
package com.dormevio.zhiyue.android.api.io.exception;

/**
 * No network is connected, so a server call was not tried.
 */
public class NetworkUnusableException extends Exception {

	private static final long serialVersionUID = 1L;

	public NetworkUnusableException(String message) {
		super(message);
	}
}
