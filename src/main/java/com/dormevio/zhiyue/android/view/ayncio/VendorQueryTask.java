/*
 * Refreshes the vendors from the server through the application's model on a background thread. It
 * returns the exception instead of throwing it, so onPostExecute can tell failure from success on
 * the UI thread. The callback is optional and must be set with setCallback before execute.
 */
package com.dormevio.zhiyue.android.view.ayncio;

import android.content.Context;
import android.os.AsyncTask;

import com.dormevio.zhiyue.android.ZhiyueApplication;
import com.dormevio.zhiyue.android.api.provider.ContentProviderTemplateMethod;
import com.dormevio.zhiyue.android.utils.Log;

/**
 * Asks the server for the user and the bound vendors off the UI thread; the callback hears of
 * success only, a failure is logged.
 */
public class VendorQueryTask extends AsyncTask<Void, Void, Exception> {

	static final String TAG = "VendorQueryTask";

	public interface Callback {
		void success();
	}

	private final ZhiyueApplication application;
	private Callback callback;

	public VendorQueryTask(Context context) {
		// Only the application context is kept, so the task holds no reference to the caller's
		// context.
		this.application = (ZhiyueApplication) context.getApplicationContext();
	}

	public void setCallback(Callback callback) {
		this.callback = callback;
	}

	@Override
	protected Exception doInBackground(Void... params) {
		try {
			application.getZhiyueModel().queryVendors(ContentProviderTemplateMethod.ExcuteType.REMOTE);
			return null;
		} catch (Exception e) {
			return e;
		}
	}

	@Override
	protected void onPostExecute(Exception e) {
		// A set callback runs only when the query threw nothing and the task was not cancelled.
		if (e != null) {
			Log.e(TAG, e);
		} else if (callback != null && !isCancelled()) {
			callback.success();
		}
	}
}
