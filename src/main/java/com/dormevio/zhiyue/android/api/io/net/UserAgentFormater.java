/*
 * Builds a User-Agent from the app name and version plus the device's Android release and model,
 * which are read from android.os.Build at each call.
 */
package com.dormevio.zhiyue.android.api.io.net;

import android.os.Build;

/**
 * Builds the User-Agent the app sends to the server.
 */
public class UserAgentFormater {

	/** e.g. "Zhiyue/newsapp/2.1.0 (Android 4.0.4; GT-I9100)" */
	public static String format(String appName, String versionName) {
		return "Zhiyue/" + appName + "/" + versionName + " (Android " + Build.VERSION.RELEASE + "; " + Build.MODEL + ")";
	}
}
