/*
 * Takes the cache size measured before clearing and deletes every file under the cache directory
 * on a worker thread. It then has the image fetcher clear its own cache and returns the size left.
 * onPostExecute shows that size on the settings entry and subtracts it from the earlier size to
 * give the freed amount.
 */
package com.dormevio.zhiyue.android.utils;

import android.os.AsyncTask;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.widget.Toast;

import com.dormevio.zhiyue.android.R;
import com.dormevio.zhiyue.android.ZhiyueApplication;
import com.dormevio.zhiyue.android.system.SystemManagers;

import java.io.File;

/**
 * Clears the image cache and the content cache off the main thread, then reports the freed size
 * and shows the remaining size on the "clear_cache" entry.
 */
public class ClearCacheTask extends AsyncTask<Void, Void, Long> {
	static final String TAG = "ClearCacheTask";

	final PreferenceActivity activity;

	/** The cache size measured before clearing. */
	final long size;

	public ClearCacheTask(PreferenceActivity activity, long size) {
		this.activity = activity;
		this.size = size;
	}

	@Override
	protected Long doInBackground(Void... params) {
		ZhiyueApplication application = (ZhiyueApplication) activity.getApplication();
		SystemManagers systemManagers = application.getSystemManager();
		deleteFiles(systemManagers.getAppCacheDir());
		// After the files are gone, so the image cache starts again from an empty store.
		application.getInternalImageFetcher().clearCacheDirectly();
		return systemManagers.getAppCacheUsageSize();
	}

	@Override
	protected void onPostExecute(Long rest) {
		Log.d(TAG, "cache cleared, rest = " + rest);
		Preference clearCache = activity.findPreference("clear_cache");
		// The entry is missing from screens that do not declare it, and then only the toast
		// appears.
		if (clearCache != null) {
			clearCache.setSummary(activity.getString(R.string.current_cache) + formatSize(rest));
		}
		// Clamped at zero, since files written during clearing can leave more than was there
		// before.
		Toast.makeText(activity, activity.getString(R.string.cache_cleared) + formatSize(Math.max(0, size - rest)),
				Toast.LENGTH_SHORT).show();
	}

	/** The same K/M format as the settings screen: M above one megabyte, K otherwise. */
	private static String formatSize(long bytes) {
		double sizeOfK = bytes / 1024.0;
		double sizeOfM = sizeOfK / 1024.0;
		// For example, 512000 bytes is 500 K, which is not above 1 M, so it is shown in K.
		return sizeOfM > 1 ? StringUtils.parseFloat(sizeOfM) + "M" : StringUtils.parseFloat(sizeOfK) + "K";
	}

	/** Deletes the files under dir and keeps the folders, which other parts of the app hold. */
	private static void deleteFiles(File dir) {
		File[] files = dir == null ? null : dir.listFiles();
		// listFiles gives null for a missing or unreadable directory, which ends this branch.
		if (files == null) {
			return;
		}
		for (File f : files) {
			if (f.isDirectory()) {
				deleteFiles(f);
			} else {
				// A failed delete is ignored; the size measured afterwards shows what is left.
				f.delete();
			}
		}
	}
}
