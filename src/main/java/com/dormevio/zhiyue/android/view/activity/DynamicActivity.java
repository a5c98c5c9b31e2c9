/*
 * Reads two string resources once, in the constructor, turning one into a MainType and the other
 * into a class in this package; for example, a main_activity of X names
 * com.dormevio.zhiyue.android.view.activity.X.
 */
package com.dormevio.zhiyue.android.view.activity;

import android.content.Context;

import com.dormevio.zhiyue.android.R;

/**
 * Picks the main activity class and its kind from resources: main_activity names a class in this
 * package and main_type one of MainType.
 */
public class DynamicActivity {

	public enum MainType {
		CARD, LIST, RIGTHLIST
	}

	private final Class<?> mainActivity;
	private final MainType type;

	public DynamicActivity(Context context) throws ClassNotFoundException {
		// valueOf throws IllegalArgumentException when main_type matches no constant exactly, case
		// included.
		type = MainType.valueOf(context.getString(R.string.main_type));
		mainActivity = Class.forName(DynamicActivity.class.getPackage().getName() + "."
				+ context.getString(R.string.main_activity));
	}

	public Class<?> getMainActivity() {
		return mainActivity;
	}

	public MainType getType() {
		return type;
	}

	/** Cards show each article's summary, so only the card main page needs them built. */
	public boolean needSummary() {
		return type == MainType.CARD;
	}
}
