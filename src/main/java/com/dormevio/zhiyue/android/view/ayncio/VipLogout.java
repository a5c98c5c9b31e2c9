/*
 * Runs a logout request off the main thread and, when it returns startup data, can also load a
 * cover image for it. The background step calls zhiyueModel.logout(param) and packs the startup
 * data, cover and any exception into a VipLogin.Result. Back on the main thread, a logout without
 * an exception clears the VIP flag and marks the main menu for refresh, and then the result goes
 * to the callback. setCallback returns this, so it can be chained before execute().
 */
package com.dormevio.zhiyue.android.view.ayncio;

import android.content.Context;
import android.os.AsyncTask;
import android.util.DisplayMetrics;

import com.dormevio.zhiyue.android.ZhiyueApplication;
import com.dormevio.zhiyue.android.api.io.exception.DataParserException;
import com.dormevio.zhiyue.android.model.ZhiyueModel;
import com.dormevio.zhiyue.android.utils.UserSettings;
import com.dormevio.zhiyue.android.utils.bitmap.ZhiyueScopedImageFetcher;

import org.apache.http.HttpException;

public class VipLogout extends AsyncTask<Void, Void, VipLogin.Result> {

	final Context context;
	final String param;
	final DisplayMetrics displayMetrics;
	final boolean needCover;
	final ZhiyueScopedImageFetcher imageFetcher;

	final ZhiyueModel zhiyueModel;

	VipLogin.Callback callback;

	public VipLogout(ZhiyueModel zhiyueModel,
					 String param, boolean needCover, DisplayMetrics displayMetrics,
					 ZhiyueScopedImageFetcher imageFetcher, Context context) {
		super();
		this.zhiyueModel = zhiyueModel;

		this.param = param;
		this.needCover = needCover;

		this.displayMetrics = displayMetrics;
		this.imageFetcher = imageFetcher;

		this.context = context;

		callback = null;
	}

	public VipLogout setCallback(VipLogin.Callback callback) {
		this.callback = callback;
		return this;
	}

	@Override
	protected VipLogin.Result doInBackground(Void... params) {
		VipLogin.Result result = new VipLogin.Result();
		try {
			// HttpException and DataParserException are caught and kept in result.e, not rethrown,
			// so onPostExecute always gets a result object to inspect.
			result.appStartup = zhiyueModel.logout(param);
		} catch (HttpException e) {
			e.printStackTrace();
			result.e = e;
		} catch (DataParserException e) {
			e.printStackTrace();
			result.e = e;
		}

		// The cover is loaded only when logout produced startup data, the task is not cancelled
		// and the caller asked for a cover; otherwise coverMeta stays unset.
		if (result.appStartup != null && !isCancelled() && needCover) {
			result.coverMeta = new CoverLoader(displayMetrics, imageFetcher,
					context, "logout").load(result.appStartup);
		}
		
		return result;
	}

	@Override
	protected void onPostExecute(VipLogin.Result result) {
		super.onPostExecute(result);
		// Only a recorded exception stops the local reset; a null appStartup without an exception
		// still clears the VIP flag.
		if ((result.e == null)) {
			UserSettings.getInstance(context).setVip(false);
			((ZhiyueApplication) context.getApplicationContext()).setNeedRefreshMainMenu(true);
		}
		// The callback is optional; with none set, the result is not reported anywhere.
		if (callback != null && !isCancelled()) {
			callback.onResult(result.appStartup, result.coverMeta, result.e);
		}

	}

}
