/*
 * Checks for blank text, formats decimal figures and shortens version names.
 */
package com.dormevio.zhiyue.android.utils;

import java.text.DecimalFormat;

/**
 * String helpers.
 */
public class StringUtils {

	/** True for null, "" and strings of whitespace only. */
	public static boolean isBlank(String s) {
		return s == null || s.trim().length() == 0;
	}

	public static boolean isNotBlank(String s) {
		return !isBlank(s);
	}

	/** A size figure with at most two decimals, e.g. 3.14159 gives "3.14" and 3.0 gives "3". */
	public static String parseFloat(double value) {
		// The pattern "0.##" always keeps at least one integer digit and drops trailing zeros, so
		// 0.5 gives "0.5".
		return new DecimalFormat("0.##").format(value);
	}

	/** The first three parts of a version name, e.g. "2.1.0.345" gives "2.1.0". */
	public static String formatVersion(String versionName) {
		if (versionName == null)
			return "";
		// split takes a regular expression, so the dot is escaped. Names of three parts or fewer,
		// such as "2.1", come back unchanged.
		String[] parts = versionName.split("\\.");
		if (parts.length <= 3)
			return versionName;
		return parts[0] + "." + parts[1] + "." + parts[2];
	}
}
