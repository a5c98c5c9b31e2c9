/*
 * Maps the stored font-size setting to a WebView TextSize and to a script that resizes a page that
 * is already loaded. The three arrays are parallel: the same index picks the stored value, the
 * TextSize and the percentage.
 */
package com.dormevio.zhiyue.android.utils;

import android.webkit.WebSettings.TextSize;

/**
 * The article font sizes: the stored setting values ("small", "normal", "large", index 0 to 2),
 * their WebView TextSize, and the script that applies a size to a loaded article page.
 */
public class FontSizeMap {

	public static final String SMALL = "small";
	public static final String NORMAL = "normal";
	public static final String LARGE = "large";

	/** Stored values by index: 0 small, 1 normal, 2 large. */
	public static final String[] VALUES = { SMALL, NORMAL, LARGE };

	private static final TextSize[] SIZES = { TextSize.SMALLER, TextSize.NORMAL, TextSize.LARGER };

	/** The percentages of SIZES, as WebView uses them. */
	private static final int[] PERCENTS = { 75, 100, 150 };

	/** Any value but "small" or "large" reads as NORMAL. */
	public static TextSize get(String value) {
		for (int i = 0; i < VALUES.length; i++) {
			// equals is called on the constant, so a null value falls through to NORMAL.
			if (VALUES[i].equals(value)) {
				return SIZES[i];
			}
		}
		return TextSize.NORMAL;
	}

	/** A javascript: URL setting the page's body font to the index's TextSize percentage. */
	public static String getScript(int index) {
		// The index must be 0 to 2, or the array access throws. For example, index 2 gives
		// fontSize='150%'.
		return "javascript:(function(){document.body.style.fontSize='" + PERCENTS[index] + "%';})()";
	}
}
