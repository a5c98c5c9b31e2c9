/*
 * Runs on a background thread to add or remove this app's entry in the shared package-list file,
 * rewrite that file and bind the push notification service, then hands the boolean outcome to an
 * optional callback on the UI thread. The constructor reads the list from the file once, and bind
 * or unbind edits that in-memory copy before update writes it back whole. Bind and unbind hold the
 * static lockOb, which ServiceUtils also takes around its reads and writes of the same file. A
 * successful bind then starts StartServiceAsyncTask; unbind stops after update.
 */
package com.dormevio.zhiyue.android.service;

import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Resources;
import android.os.AsyncTask;

import com.dormevio.zhiyue.android.R;
import com.dormevio.zhiyue.android.ZhiyueApplication;
import com.dormevio.zhiyue.android.utils.Log;

import java.io.File;
import java.io.IOException;

public class PushServiceOperatorAsyncTask extends AsyncTask<Boolean, Void, Boolean> {
	private static final String TAG = "ZhiyuePushService";

	/**
	 * Shared monitor for the package-list file; ServiceUtils.readInstalled and ServiceUtils.update
	 * lock on it too, so file access from either class is serialized.
	 */
	public static Object lockOb = new Object();

	ZhiyueApplication zhiyueApplication;
	ServicePackageSuit servicePackageSuit;
	File apppackageFile;
	ServiceConnection conn;
	Resources resources;
	PushServiceMonitor.Callback callback;

	/**
	 * Reads the file on the calling thread and may throw IOException from there; the list is fixed
	 * at this point, and a later update writes this copy back whole.
	 */
	public PushServiceOperatorAsyncTask(ZhiyueApplication zhiyueApplication, ServiceConnection conn) throws IOException {
		this.zhiyueApplication = zhiyueApplication;

		apppackageFile = zhiyueApplication.getSystemManager().getNotifyCacheFile();

		servicePackageSuit = ServiceUtils.getOrginalAppPackageList(apppackageFile);
		this.conn = conn;
		resources = zhiyueApplication.getResources();
	}

	/**
	 * Returns this so it can be chained, e.g. new PushServiceOperatorAsyncTask(app,
	 * conn).setCallBack(cb).execute(true).
	 */
	public PushServiceOperatorAsyncTask setCallBack(PushServiceMonitor.Callback callBack) {
		this.callback = callBack;
		return this;
	}

	@Override
	protected void onPostExecute(Boolean result) {
		super.onPostExecute(result);
		// The callback is optional; when set it receives the result on the UI thread.
		if (callback != null) {
			callback.handle(result);
		}
	}

	@Override
	protected Boolean doInBackground(Boolean... params) {
		final boolean is_bind;

		// Exactly one argument is required: true binds, false unbinds; no argument or several
		// returns false without touching the file.
		if (params != null && params.length == 1) {
			is_bind = params[0].booleanValue();
		} else {

			Log.i(TAG, "failed execute with param");
			return false;
		}
		String appId = resources.getString(R.string.app);

		if (is_bind) {
			try {
				return bindService(appId);
			} catch (IOException e) {
				e.printStackTrace();
				return false;
			}
		} else {
			try {
				return unbindService(appId);
			} catch (IOException e) {
				e.printStackTrace();
				return false;
			}
		}
	}

	private Boolean bindService(String appId) throws IOException {
		synchronized (lockOb) {
			String appName = resources.getString(R.string.app_name);
			String package_name = zhiyueApplication.getPackageName();
			// put replaces any entry with the same appId, so binding twice leaves a single row.
			servicePackageSuit.put(appId, package_name, appName);
			Log.i(TAG, "binded appId " + appId);
			if (!update())
				return false;

			// The service is started only after the file was written and the bind call did not
			// throw.
			new StartServiceAsyncTask(zhiyueApplication).execute();
			return true;
		}
	}

	// remove package from list, and rewrite the package file
	private Boolean unbindService(String appId) throws IOException {
		synchronized (lockOb) {
			if (servicePackageSuit.containAppId(appId))
				servicePackageSuit.remove(appId);
			Log.i(TAG, "unbinded appId " + appId);
			// update also binds the service through conn, so unbind writes the shortened list and
			// then binds just as the bind path does.
			return update();
		}

	}

	/**
	 * Writes the list before binding; an IOException from the write propagates and doInBackground
	 * turns it into false. Only an exception from bindService counts as failure here; its boolean
	 * return value is not checked.
	 */
	private boolean update() throws IOException {
		boolean ok = true;
		ServiceUtils.updateInstallFile(servicePackageSuit, apppackageFile);
		try {
			zhiyueApplication.bindService(new Intent(IArticleNotifyService.class.getName()).setPackage(zhiyueApplication.getPackageName()), conn, Context.BIND_AUTO_CREATE);
			Log.i(TAG, "binded service");
		} catch (Exception e) {
			Log.i(TAG, "bind service failed", e);
			ok = false;
		}
		return ok;
	}
}
