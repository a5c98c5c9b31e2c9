/*
 * Thrown by JsonWriter.writeValue. ZhiyueApi turns it into IOException when storing, and only logs
 * it during keepStartup.
 */
package com.dormevio.zhiyue.android.api.io.exception;

/**
 * An object could not be written as JSON text.
 */
public class JsonFormaterException extends Exception {

	private static final long serialVersionUID = 1L;

	public JsonFormaterException(String message, Throwable cause) {
		super(message, cause);
	}
}
