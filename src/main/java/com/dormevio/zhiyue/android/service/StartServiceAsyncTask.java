/*
 * Runs the running-service check in an AsyncTask, off the main thread, then starts PushService
 * from the application context when the check allows it.
 */
package com.dormevio.zhiyue.android.service;

import android.content.Intent;
import android.os.AsyncTask;

import com.dormevio.zhiyue.android.ZhiyueApplication;
import com.dormevio.zhiyue.android.utils.Log;

/**
 * Starts PushService unless another package's push service already runs (RunningQuerier code 1).
 */
public class StartServiceAsyncTask extends AsyncTask<Void, Void, Void> {
	private static final String TAG = PushService.TAG;
	ZhiyueApplication zhiyueApplication;

	public StartServiceAsyncTask(ZhiyueApplication zhiyueApplication) {
		this.zhiyueApplication = zhiyueApplication;
	}

	@Override
	protected Void doInBackground(Void... params) {
		// Any code other than 1 starts the service, so a failed or unknown query still leads to a
		// start.
		if (RunningQuerier.getCode(zhiyueApplication, zhiyueApplication.getPackageName()) == 1) {
			Log.d(TAG, "push service runs in another package, not started");
			return null;
		}
		// Starting a service that is already running does not create a second instance.
		zhiyueApplication.startService(new Intent(zhiyueApplication, PushService.class));
		Log.d(TAG, "push service started");
		return null;
	}
}
