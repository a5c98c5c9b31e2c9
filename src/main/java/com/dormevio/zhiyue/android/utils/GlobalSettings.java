/*
 * Keeps a single process-wide instance over one preferences file, which holds the flag asking for
 * an update check.
 */
package com.dormevio.zhiyue.android.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * App-wide flags that are not user choices, kept in the "global_settings" shared preferences.
 */
public class GlobalSettings {

	private static GlobalSettings instance;

	private final SharedPreferences prefs;

	private GlobalSettings(Context context) {
		// The application context is kept, so the singleton never holds on to the screen that
		// first asked for it.
		prefs = context.getApplicationContext().getSharedPreferences("global_settings", Context.MODE_PRIVATE);
	}

	public static synchronized GlobalSettings getInstance(Context context) {
		if (instance == null) {
			instance = new GlobalSettings(context);
		}
		return instance;
	}

	/** Set on the first launch of a day; the main screen's quiet update check reads it. */
	public boolean isNeedCheckUpdate() {
		return prefs.getBoolean("need_check_update", false);
	}

	public void setNeedCheckUpdate(boolean needCheckUpdate) {
		// commit writes the value before returning.
		prefs.edit().putBoolean("need_check_update", needCheckUpdate).commit();
	}
}
