/*
 * Wraps one long-lived context and derives everything else from it: the app's cache, image,
 * download and files directories, the system services, network state checks, the version name and
 * the cache size. The directory getters create missing folders each time they are called, so
 * callers can write at once.
 */
package com.dormevio.zhiyue.android.system;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;

import com.dormevio.zhiyue.android.utils.FileUtils;
import com.dormevio.zhiyue.android.utils.Log;

import java.io.File;
import java.io.IOException;

/**
 * The system services and app directories the app works with, looked up from one context.
 */
public class SystemManagers {

	static final String TAG = "SystemManagers";

	final Context context;

	public SystemManagers(Context context) {
		// getApplicationContext can return null for a context that is not yet attached, and then
		// the given context is kept. Otherwise the application context is held, so no activity
		// leaks.
		this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
	}

	public Context getContext() {
		return context;
	}

	/** The app's cache directory, on external storage when it is mounted. */
	public File getAppCacheDir() {
		File dir = null;
		// External storage is used only while mounted. getExternalCacheDir may still return null,
		// hence the internal fallback below.
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
			dir = context.getExternalCacheDir();
		if (dir == null)
			dir = context.getCacheDir();
		if (!dir.exists())
			dir.mkdirs();
		return dir;
	}

	/** Cached images, kept out of the media scanner by a .nomedia file. */
	public File getAppImageDir() {
		return mediaHiddenDir(new File(getAppCacheDir(), "image"));
	}

	/** Where downloaded updates go; null when there is no such directory. */
	public File getDownloadDir() {
		// Falls back to a download folder under internal files when external storage gives no
		// directory. The result is null only when that folder can neither be found nor made.
		File dir = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
		if (dir == null)
			dir = new File(context.getFilesDir(), "download");
		if (!dir.exists() && !dir.mkdirs())
			return null;
		return dir;
	}

	/** Private files that cache clearing leaves alone (drafts). */
	public File getAppFilesDir() {
		return context.getFilesDir();
	}

	/** The list of apps that take push notifications. */
	public File getNotifyCacheFile() {
		return new File(context.getFilesDir(), "notify_apps");
	}

	public DisplayMetrics getDisplayMetrics() {
		return context.getResources().getDisplayMetrics();
	}

	private ConnectivityManager getConnectivityManager() {
		return (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
	}

	public TelephonyManager getTelephonyManager() {
		return (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
	}

	public WifiManager getWifiManager() {
		return (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
	}

	public LocationManager getLocationManager() {
		return (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
	}

	/** True when any network is connected. */
	public boolean netWorkable() {
		ConnectivityManager cm = getConnectivityManager();
		NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	public boolean isWifiConnected() {
		return isConnected(ConnectivityManager.TYPE_WIFI);
	}

	public boolean is3GConnected() {
		return isConnected(ConnectivityManager.TYPE_MOBILE);
	}

	private boolean isConnected(int type) {
		ConnectivityManager cm = getConnectivityManager();
		NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
		// Looks only at the active network, so Wi-Fi that is up but not active counts as not
		// connected.
		return info != null && info.isConnected() && info.getType() == type;
	}

	/** versionName of the app's package, "" when unknown. */
	public String getVerName() {
		try {
			String name = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
			// versionName can be unset in the manifest, which would give null here.
			return name == null ? "" : name;
		} catch (PackageManager.NameNotFoundException e) {
			Log.e(TAG, e);
			return "";
		}
	}

	/** Bytes used under the app's cache directory. */
	public long getAppCacheUsageSize() {
		return FileUtils.sizeOf(getAppCacheDir());
	}

	public static boolean intentCanBeHandled(Context context, Intent intent) {
		// MATCH_DEFAULT_ONLY keeps only activities that accept CATEGORY_DEFAULT, the ones
		// startActivity can resolve to.
		return !context.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY).isEmpty();
	}

	private static File mediaHiddenDir(File dir) {
		if (!dir.exists())
			dir.mkdirs();
		File nomedia = new File(dir, ".nomedia");
		// The .nomedia file keeps the media scanner from listing cached images in galleries. If
		// creating it fails, that is only logged.
		if (!nomedia.exists()) {
			try {
				nomedia.createNewFile();
			} catch (IOException e) {
				Log.e(TAG, "create .nomedia failed", e);
			}
		}
		return dir;
	}
}
