/*
 * Runs one vendor query with the given ExcuteType on a background thread and reports on the UI
 * thread whether a vendor is bound. check builds a fresh task on every call, because an AsyncTask
 * can execute only once. The caller's data travels through the task and comes back in whichever
 * callback fires. A failed query and an unbound result both end in onNotBinded.
 */
package com.dormevio.zhiyue.android.view.ayncio;

import android.os.AsyncTask;

import com.dormevio.zhiyue.android.api.provider.ContentProviderTemplateMethod;
import com.dormevio.zhiyue.android.model.ZhiyueModel;
import com.dormevio.zhiyue.android.model.meta.user.Vendors;
import com.dormevio.zhiyue.android.utils.Log;

/**
 * Loads the user's SNS vendors in the background and tells the caller whether one is bound.
 * The data object given to check is handed back to the callback untouched.
 */
public class VenderLoader extends AsyncTask<Void, Void, Vendors> {

	static final String TAG = "VenderLoader";

	/**
	 * Exactly one of these two methods is called per check, on the UI thread.
	 */
	public static interface CheckCallbak {
		public void onBinded(Object data);

		public void onNotBinded(Object data);
	}

	final ZhiyueModel zhiyueModel;
	final ContentProviderTemplateMethod.ExcuteType type;
	final CheckCallbak callback;
	final Object data;

	private VenderLoader(ZhiyueModel zhiyueModel, ContentProviderTemplateMethod.ExcuteType type,
			CheckCallbak callback, Object data) {
		this.zhiyueModel = zhiyueModel;
		this.type = type;
		this.callback = callback;
		this.data = data;
	}

	/**
	 * @param from who asks (1 like, 2 share); only logged
	 */
	public static void check(ZhiyueModel zhiyueModel, ContentProviderTemplateMethod.ExcuteType type, int from,
			CheckCallbak callback, Object data) {
		Log.d(TAG, "check vendors for " + from);
		// from is not passed to the task; it only reaches the log line above.
		new VenderLoader(zhiyueModel, type, callback, data).execute();
	}

	@Override
	protected Vendors doInBackground(Void... params) {
		try {
			return zhiyueModel.queryVendors(type);
		} catch (Exception e) {
			// 读取失败按未绑定处理
			Log.e(TAG, "query vendors failed", e);
			return null;
		}
	}

	@Override
	protected void onPostExecute(Vendors vendors) {
		super.onPostExecute(vendors);
		if (vendors != null && vendors.hasBinded()) {
			callback.onBinded(data);
		} else {
			callback.onNotBinded(data);
		}
	}
}
