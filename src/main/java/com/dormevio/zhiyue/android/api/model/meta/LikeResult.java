/*
 * A bean filled by property name. Check code against 0 before trusting the action, and otherwise
 * read message for the server's text.
 */
package com.dormevio.zhiyue.android.api.model.meta;

/**
 * Answer to like, dislike and reset; code 0 is success.
 */
public class LikeResult {
	private int code;
	private String message;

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
