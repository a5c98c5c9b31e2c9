/*
 * execute starts a VersionChecker; its background step asks the model for the version, and its UI
 * step picks one of three outcomes. offer's download button starts a Downloader, which writes the
 * package file and then fires the install intent. All UI work (toasts, the dialog and the
 * installer) happens in onPostExecute or the click listener, so it runs on the UI thread against
 * activity. Each execute call builds a new checker, because an AsyncTask can run only once.
 */
package com.dormevio.zhiyue.android.view.update;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.widget.Toast;

import com.dormevio.zhiyue.android.R;
import com.dormevio.zhiyue.android.api.model.meta.AppVersion;
import com.dormevio.zhiyue.android.model.ZhiyueModel;
import com.dormevio.zhiyue.android.utils.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * Checks the server's app version against the installed one and offers a newer one; the new
 * package is downloaded into downloadDir and handed to the installer. Only a manual check reports
 * that nothing is newer or that the check failed.
 */
public class UpdateController {
	static final String TAG = "UpdateController";

	final ZhiyueModel zhiyueModel;
	final Activity activity;
	final String downloadDir;

	public UpdateController(ZhiyueModel zhiyueModel, Activity activity, String downloadDir) {
		this.zhiyueModel = zhiyueModel;
		this.activity = activity;
		this.downloadDir = downloadDir;
	}

	public void execute(boolean manually) {
		new VersionChecker(manually).execute();
	}

	/**
	 * An unknown package yields "", which isNewer reads as version 0. Any server version with a
	 * non-zero part then counts as newer.
	 */
	private String installedVersion() {
		try {
			return activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			Log.e(TAG, e);
			return "";
		}
	}

	/**
	 * Compares dotted version names part by part as numbers, e.g. "3.1.0" is newer than "3.0.2"
	 * and "1.0" equals "1.0.0".
	 */
	static boolean isNewer(String version, String installed) {
		// Example: "2.10" against "2.9" compares 2 with 2, then 10 with 9, so it is newer, which a
		// plain string comparison would get wrong.
		String[] a = version.split("\\.");
		String[] b = installed.split("\\.");
		for (int i = 0; i < Math.max(a.length, b.length); i++) {
			int x = i < a.length ? number(a[i]) : 0;
			int y = i < b.length ? number(b[i]) : 0;
			// The first differing part decides. Equal versions fall through to false, so an equal
			// server version is never offered.
			if (x != y)
				return x > y;
		}
		return false;
	}

	private static int number(String part) {
		// Non-digits inside a part are dropped, so "0-beta2" reads as 2 and "rc" reads as 0.
		String digits = part.replaceAll("\\D", "");
		return digits.length() == 0 ? 0 : Integer.parseInt(digits);
	}

	private void notice(int resId) {
		Toast.makeText(activity, resId, Toast.LENGTH_SHORT).show();
	}

	private void offer(final AppVersion version) {
		new AlertDialog.Builder(activity).setTitle(R.string.update_title)
				.setMessage(version.getVersion() + "\n" + version.getDesc())
				.setPositiveButton(R.string.update_btn_download, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						notice(R.string.update_downloading);
						new Downloader(version.getUrl()).execute();
					}
				}).setNegativeButton(R.string.update_btn_later, null).show();
	}

	private class VersionChecker extends AsyncTask<Void, Void, AppVersion> {
		final boolean manually;

		VersionChecker(boolean manually) {
			this.manually = manually;
		}

		@Override
		protected AppVersion doInBackground(Void... params) {
			try {
				return zhiyueModel.appVerion();
			} catch (Exception e) {
				Log.e(TAG, e);
				return null;
			}
		}

		@Override
		protected void onPostExecute(AppVersion version) {
			if (version == null) {
				// A null version means the background fetch threw; an automatic check then stays
				// silent.
				if (manually)
					notice(R.string.update_check_fail);
			} else if (isNewer(version.getVersion(), installedVersion())) {
				offer(version);
			} else if (manually) {
				notice(R.string.update_none);
			}
		}
	}

	private class Downloader extends AsyncTask<Void, Void, File> {
		final String url;

		Downloader(String url) {
			this.url = url;
		}

		@Override
		protected File doInBackground(Void... params) {
			// The file is named after the url's last path segment; a url without a slash uses the
			// whole string.
			File apk = new File(downloadDir, url.substring(url.lastIndexOf('/') + 1));
			try {
				OutputStream output = new FileOutputStream(apk);
				try {
					// getStream's boolean decides success. A false return or any exception makes
					// the method return null, which onPostExecute reports as a failed download.
					// The finally closes the stream on every path.
					if (zhiyueModel.getStream(url, output))
						return apk;
				} finally {
					output.close();
				}
			} catch (Exception e) {
				Log.e(TAG, e);
			}
			return null;
		}

		@Override
		protected void onPostExecute(File apk) {
			if (apk == null) {
				notice(R.string.update_download_fail);
				return;
			}
			Intent intent = new Intent(Intent.ACTION_VIEW);
			// The package-archive MIME type makes the system hand the file to the installer.
			intent.setDataAndType(Uri.fromFile(apk), "application/vnd.android.package-archive");
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			activity.startActivity(intent);
		}
	}
}
