/*
 * Wraps android.util.Log so every message passes through String.valueOf. Also installs a
 * process-wide handler that logs a crash and then passes it on.
 */
package com.dormevio.zhiyue.android.utils;

import android.content.Context;

/**
 * App-wide logging over android.util.Log, plus the handler that logs uncaught exceptions.
 */
public class Log {

	public static void d(String tag, String msg) {
		// A null message is logged as the text "null".
		android.util.Log.d(tag, String.valueOf(msg));
	}

	public static void i(String tag, String msg) {
		android.util.Log.i(tag, String.valueOf(msg));
	}

	public static void i(String tag, String msg, Throwable tr) {
		android.util.Log.i(tag, String.valueOf(msg), tr);
	}

	public static void e(String tag, String msg) {
		android.util.Log.e(tag, String.valueOf(msg));
	}

	public static void e(String tag, String msg, Throwable tr) {
		android.util.Log.e(tag, String.valueOf(msg), tr);
	}

	public static void e(String tag, Throwable tr) {
		// The throwable's own toString serves as the message.
		android.util.Log.e(tag, String.valueOf(tr), tr);
	}

	/**
	 * Logs every uncaught exception under the app's package name, then hands it to the handler
	 * that was installed before.
	 */
	public static void initZhiyueUncaughtExceptionHandler(Context context) {
		final String tag = context.getPackageName();
		// The handler already in place is captured first and called after logging, so whatever
		// handled crashes before still runs. Each call wraps the current handler, so calling this
		// twice logs every crash twice.
		final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
			public void uncaughtException(Thread thread, Throwable ex) {
				e(tag, "uncaught exception in thread " + thread.getName(), ex);
				if (previous != null)
					previous.uncaughtException(thread, ex);
			}
		});
	}
}
