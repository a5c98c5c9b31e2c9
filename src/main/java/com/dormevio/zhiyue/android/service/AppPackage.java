/*
 * An immutable record of one app registered with the push service.
 */
package com.dormevio.zhiyue.android.service;

/**
 * One app bound to the push service: its appId, package name and display name.
 */
public class AppPackage {
	private final String appId;
	private final String packageName;
	private final String appName;

	public AppPackage(String appId, String packageName, String appName) {
		this.appId = appId;
		this.packageName = packageName;
		this.appName = appName;
	}

	public String getAppId() {
		return appId;
	}

	public String getPackageName() {
		return packageName;
	}

	public String getAppName() {
		return appName;
	}

	/** The appId as a number, used as the notification id; 0 when it is not one. */
	public int getAppInt() {
		try {
			return Integer.parseInt(appId);
		} catch (NumberFormatException e) {
			return 0;
		}
	}
}
