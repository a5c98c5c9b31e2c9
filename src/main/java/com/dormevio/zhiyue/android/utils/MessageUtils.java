/*
 * Shows short toasts: either a given message or the fixed string resources network_unusable and
 * get_app_clips_failed. Each method only builds and shows the toast and returns nothing.
 */
package com.dormevio.zhiyue.android.utils;

import android.content.Context;
import android.widget.Toast;

import com.dormevio.zhiyue.android.R;

/**
 * Short messages to the user, shown as toasts.
 */
public class MessageUtils {

	public static void notifyFailed(Context context, String message) {
		Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
	}

	public static void notifyNetWorkUnusable(Context context) {
		Toast.makeText(context, R.string.network_unusable, Toast.LENGTH_SHORT).show();
	}

	public static void notifyGetAppclipsFailed(Context context) {
		Toast.makeText(context, R.string.get_app_clips_failed, Toast.LENGTH_SHORT).show();
	}
}
