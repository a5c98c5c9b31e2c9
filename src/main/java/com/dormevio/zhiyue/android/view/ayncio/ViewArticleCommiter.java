/*
 * Sends one view report for articleId through the model on a background thread once the caller
 * calls execute. The result is the model's boolean, or false when the request or the parsing of
 * the reply fails. No onPostExecute is defined, so nothing here reads that result.
 */
package com.dormevio.zhiyue.android.view.ayncio;

import android.os.AsyncTask;

import com.dormevio.zhiyue.android.api.io.exception.DataParserException;
import com.dormevio.zhiyue.android.model.ZhiyueModel;
import com.dormevio.zhiyue.android.utils.Log;

import org.apache.http.HttpException;

/**
 * Reports once, in the background, that an article was viewed from a source (type "c" is a clip).
 * A failed report is only logged.
 */
public class ViewArticleCommiter extends AsyncTask<Void, Void, Boolean> {

	static final String TAG = "ViewArticleCommiter";

	final String type;
	final String source;
	final String articleId;
	final ZhiyueModel zhiyueModel;

	public ViewArticleCommiter(String type, String source, String articleId, ZhiyueModel zhiyueModel) {
		this.type = type;
		this.source = source;
		this.articleId = articleId;
		this.zhiyueModel = zhiyueModel;
	}

	@Override
	protected Boolean doInBackground(Void... params) {
		try {
			return zhiyueModel.viewArticle(type, source, articleId);
		} catch (HttpException e) {
			Log.e(TAG, "view article " + articleId + " failed", e);
		} catch (DataParserException e) {
			Log.e(TAG, "view article " + articleId + " failed", e);
		}
		// Reached only after one of the two logged failures, so false stands for both errors.
		return false;
	}
}
