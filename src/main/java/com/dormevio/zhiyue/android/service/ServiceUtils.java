/*
 * Static helpers that store a ServicePackageSuit in the notify cache file and read it back.
 * readInstalled and the removeApp path hold PushServiceOperatorAsyncTask.lockOb around file
 * access; updateInstallFile takes no lock itself, so its callers hold the lock when other writers
 * may run.
 */
package com.dormevio.zhiyue.android.service;

import com.dormevio.zhiyue.android.system.SystemManagers;
import com.dormevio.zhiyue.android.utils.FileUtils;

import java.io.File;
import java.io.IOException;

public class ServiceUtils {
	public static void updateInstallFile(ServicePackageSuit servicePackageSuit, File apppackageFile) throws IOException {
		String packageListStr = servicePackageSuit.toString();
		FileUtils.writeStringToFile(packageListStr, apppackageFile);
	}

	/**
	 * The entry is removed from the caller's list before the lock is taken, then the whole list is
	 * written over the file.
	 */
	public static void removeApp(SystemManagers systemManagers, String appId, ServicePackageSuit servicePackageSuit) throws IOException {
		servicePackageSuit.remove(appId);
		update(systemManagers, servicePackageSuit);
	}

	private static void update(SystemManagers systemManagers, ServicePackageSuit servicePackageSuit) throws IOException {
		synchronized (PushServiceOperatorAsyncTask.lockOb) {
			File apppackageFile = systemManagers.getNotifyCacheFile();
			updateInstallFile(servicePackageSuit, apppackageFile);
		}
	}

	public static ServicePackageSuit readInstalled(File readfile) throws IOException {
		synchronized (PushServiceOperatorAsyncTask.lockOb) {
			// A missing file yields an empty list, so the first run starts with no entries instead
			// of failing.
			if (!readfile.exists()) {
				return new ServicePackageSuit();
			} else {
				String content = FileUtils.readFileToString(readfile);
				return ServicePackageSuit.toServicePackageSuit(content);
			}
		}
	}

	/**
	 * Same as readInstalled, under another name.
	 */
	public static ServicePackageSuit getOrginalAppPackageList(File apppackageFile) throws IOException {
		return readInstalled(apppackageFile);
	}

}
