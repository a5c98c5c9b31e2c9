/*
 * Thrown by the JsonParser reads in ZhiyueService and ZhiyueApi. ZhiyueApi wraps it in IOException
 * when stored drafts cannot be read.
 */
package com.dormevio.zhiyue.android.api.io.exception;

/**
 * The server's or a stored JSON text could not be read into the expected class.
 */
public class DataParserException extends Exception {

	private static final long serialVersionUID = 1L;

	public DataParserException(String message) {
		super(message);
	}

	public DataParserException(String message, Throwable cause) {
		super(message, cause);
	}
}
