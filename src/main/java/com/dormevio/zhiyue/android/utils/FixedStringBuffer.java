/*
 * Collects text up to a character limit and remembers whether anything was cut, so toString knows
 * when to add the marker.
 */
package com.dormevio.zhiyue.android.utils;

/**
 * A text buffer holding at most a fixed number of characters. Once full it takes no more text;
 * with ellipsis set, text cut off at the limit is marked with "...".
 */
public class FixedStringBuffer {

	final int size;
	final boolean ellipsis;
	final StringBuilder sb;
	boolean cut = false;

	public FixedStringBuffer(int size, boolean ellipsis) {
		this.size = size;
		this.ellipsis = ellipsis;
		this.sb = new StringBuilder(Math.min(size, 1024));
	}

	/**
	 * Appends as much of the text as fits. Returns false when the buffer is full afterwards, so
	 * the caller can stop adding.
	 */
	public boolean append(String text) {
		// A null text adds nothing and only reports whether room is left.
		if (text == null)
			return sb.length() < size;
		int room = size - sb.length();
		if (room <= 0) {
			cut = true;
			return false;
		}
		// For example, with size 5 holding "abc" and given "defg", room is 2, so "de" is kept and
		// toString gives "abcde...", three characters over size.
		if (text.length() > room) {
			sb.append(text, 0, room);
			cut = true;
			return false;
		}
		sb.append(text);
		return sb.length() < size;
	}

	public String toString() {
		return cut && ellipsis ? sb.toString() + "..." : sb.toString();
	}
}
