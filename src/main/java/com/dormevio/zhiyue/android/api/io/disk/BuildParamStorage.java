/*
 * Keeps the build settings' JSON text as one string under KEY in a private preferences file named
 * PREFS. content() reads it back and is null until the first store. store() overwrites it, and a
 * null content passes straight to putString.
 */
package com.dormevio.zhiyue.android.api.io.disk;

import android.content.Context;
import android.content.SharedPreferences;

import com.dormevio.zhiyue.android.api.io.disk.config.StorageConfig;

/**
 * The build settings' JSON text, kept in the app's private preferences so that clearing the cache
 * does not lose it. The config names no directory for this storage.
 */
public class BuildParamStorage {

	static final String PREFS = "build_param";
	static final String KEY = "content";

	final SharedPreferences prefs;

	public BuildParamStorage(StorageConfig config, Context context) {
		this.prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
	}

	/** The stored text, or null when nothing was stored. */
	public String content() {
		return prefs.getString(KEY, null);
	}

	public void store(String content) {
		// commit writes synchronously, so the text is saved by the time store returns.
		prefs.edit().putString(KEY, content).commit();
	}
}
