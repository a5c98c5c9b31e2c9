package com.dormevio.zhiyue.android.utils.trace;

import android.content.Context;

import com.dormevio.zhiyue.android.utils.Log;

/**
 * A stand-in for the analytics SDK: it sends nothing anywhere, it logs each call. Online
 * configuration is never fetched, so getConfigParams answers "".
 */
public class EventTrace {

	static final String TAG = "EventTrace";

	public static String getConfigParams(Context context, String key) {
		return "";
	}

	public static void setAutoLocation(boolean autoLocation) {
		Log.d(TAG, "setAutoLocation " + autoLocation);
	}

	public static void setDebugModel(boolean debug) {
		Log.d(TAG, "setDebugModel " + debug);
	}

	public static void setReportPolicy(Context context, int policy) {
		Log.d(TAG, "setReportPolicy " + policy);
	}

	public static void updateOnlineConf(Context context) {
		Log.d(TAG, "updateOnlineConf");
	}

	public static void setActivityDurationTrack(boolean track) {
		Log.d(TAG, "setActivityDurationTrack " + track);
	}

	public static void onResume(Context context) {
		Log.d(TAG, "onResume " + context.getClass().getSimpleName());
	}

	public static void onPause(Context context) {
		Log.d(TAG, "onPause " + context.getClass().getSimpleName());
	}

	public static void registerExceptionFeedback(Context context) {
		Log.d(TAG, "registerExceptionFeedback");
	}

	public static void onEventBegin(Context context, String event) {
		Log.d(TAG, "begin " + event);
	}

	public static void onEventBegin(Context context, String event, String label) {
		Log.d(TAG, "begin " + event + " " + label);
	}

	public static void onEventEnd(Context context, String event) {
		Log.d(TAG, "end " + event);
	}

	public static void onEventEnd(Context context, String event, String label) {
		Log.d(TAG, "end " + event + " " + label);
	}

	public static void onEvent(Context context, String event) {
		Log.d(TAG, "event " + event);
	}

	public static void onEvent(Context context, String event, String label) {
		Log.d(TAG, "event " + event + " " + label);
	}
}
