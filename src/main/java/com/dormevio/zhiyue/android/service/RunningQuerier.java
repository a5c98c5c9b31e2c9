/*
 * Scans the running-services list for a service whose class name starts with the shared package
 * prefix and reports whether it belongs to the given package. getCode builds a querier and asks
 * once, for callers needing only the code.
 */
package com.dormevio.zhiyue.android.service;

import android.app.ActivityManager;
import android.content.Context;

import com.dormevio.zhiyue.android.utils.Log;

public class RunningQuerier {
	private static final String COMMON_PKG_PREFIX = "com.dormevio.zhiyue.android";
	/**
	 * Cap passed to getRunningServices; any service beyond the returned 500 is never examined.
	 */
	private static final int SERVICE_MAX = 500;
	ActivityManager manager;
	static final String TAG = "ZhiyuePushService";

	public RunningQuerier(Context context) {
		manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
	}

	/**
	 * @param package_name own package name
	 * @return 0 service runs in this package, 1 service runs in another package, -1 not found
	 */
	public int shouldFinish(String package_name) {
		for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(SERVICE_MAX)) {
			String service_name = service.service.getClassName();
			String pkgName = service.service.getPackageName();
			// The first matching service decides the result, so when several run the list order
			// picks between them. The prefix is tested on the class name; the owning package is
			// compared, ignoring case, only afterwards.
			if (service_name.startsWith(COMMON_PKG_PREFIX)) {
				if (pkgName.equalsIgnoreCase(package_name)) {
					Log.d(TAG, "service started by me, do not finish");
					return 0;
				} else {
					Log.d(TAG, service_name + " is already running by other package, finish this");
					return 1;
				}
			}
		}

		Log.d(TAG, "service did not found yet, should start a new service");
		return -1;
	}

	public static int getCode(Context context, String pkg) {
		return new RunningQuerier(context).shouldFinish(pkg);
	}
}
