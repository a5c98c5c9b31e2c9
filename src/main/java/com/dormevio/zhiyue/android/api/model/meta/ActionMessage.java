/*
 * Holds a code and a message, and is the class that ZhiyueService.action parses result answers
 * into. The copy constructor takes both fields from another instance and throws a
 * NullPointerException when given null.
 */
package com.dormevio.zhiyue.android.api.model.meta;

/**
 * Result of an action on the server: code 0 is success, message tells why not (for an image
 * upload it carries the new image id).
 */
public class ActionMessage {
	private int code;
	private String message;

	public ActionMessage() {
	}

	public ActionMessage(int code, String message) {
		this.code = code;
		this.message = message;
	}

	public ActionMessage(ActionMessage other) {
		this(other.code, other.message);
	}

	public int getCode() {
		return code;
	}

	public void setCode(int code) {
		this.code = code;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}
}
