/*
 * Keeps a map from appId to AppPackage and converts it to and from a text form of one line per
 * entry with three tab-separated fields. toString produces that text and toServicePackageSuit
 * parses it back; ServiceUtils uses both to store the list in a file.
 */
package com.dormevio.zhiyue.android.service;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ServicePackageSuit {
	/**
	 * ConcurrentHashMap rejects null keys and values, and its iteration order is unspecified, so
	 * rows in the written text may come out in any order.
	 */
	Map<String, AppPackage> binded = new ConcurrentHashMap<String, AppPackage>();

	public AppPackage get(String appId) {
		return binded.get(appId);
	}

	public int size() {
		return binded.size();
	}

	public void put(String appId, String package_name, String appName) {
		binded.put(appId, new AppPackage(appId, package_name, appName));
	}

	public void put(AppPackage appPackage) {
		binded.put(appPackage.getAppId(), appPackage);
	}

	public boolean containAppId(String appId) {
		return binded.containsKey(appId);
	}

	@Override
	public String toString() {
		String content = "";
		for (AppPackage appPackage : binded.values()) {
			content += appPackage.getAppId() + "\t" + appPackage.getPackageName() + "\t" + appPackage.getAppName() + "\n";
		}
		return content;
	}

	/**
	 * Blank lines are skipped and lines without exactly three fields are dropped silently;
	 * "a\tcom.x\tX" becomes entry a. A field containing a tab yields four fields and its line is
	 * lost; a repeated appId keeps the last line.
	 */
	public static ServicePackageSuit toServicePackageSuit(String content) {
		String[] lines = content.split("\n");
		ServicePackageSuit appPackageList = new ServicePackageSuit();
		String[] fields;
		for (String line : lines) {
			if (line.trim().equalsIgnoreCase(""))
				continue;
			fields = line.split("\t");
			if (fields.length == 3) {
				appPackageList.put(fields[0], fields[1], fields[2]);
			}
		}
		return appPackageList;
	}

	public void remove(String appId) {
		binded.remove(appId);
	}
}
