/*
 * Wraps ZhiyueModel's article fetch so that network and parse failures are logged under the push
 * service's tag and come back as null instead of being thrown.
 */
package com.dormevio.zhiyue.android.service;

import com.dormevio.zhiyue.android.api.io.exception.DataParserException;
import com.dormevio.zhiyue.android.model.ZhiyueModel;
import com.dormevio.zhiyue.android.utils.Log;

import org.apache.http.HttpException;

/**
 * Fetches the JSON of a pushed article, which the notification hands to the splash.
 */
public class ArticleInfoLoader {
	private static final String TAG = PushService.TAG;
	ZhiyueModel zhiyueModel;

	public ArticleInfoLoader(ZhiyueModel zhiyueModel) {
		this.zhiyueModel = zhiyueModel;
	}

	/**
	 * @return the article's JSON, or null when it cannot be fetched
	 */
	public String getArticleJson(String articleId) {
		// Runs the request on the calling thread, so this belongs off the main thread.
		try {
			return zhiyueModel.getArticleDetailJSONFromId(articleId);
		} catch (HttpException e) {
			Log.e(TAG, e);
		} catch (DataParserException e) {
			Log.e(TAG, e);
		}
		return null;
	}
}
