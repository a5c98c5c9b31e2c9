/*
 * Wraps ZhiyueModel.postContribute so that failures come back as a code -1 ActionMessage instead
 * of an exception.
 */
package com.dormevio.zhiyue.android.service.draft;

import com.dormevio.zhiyue.android.api.io.exception.DataParserException;
import com.dormevio.zhiyue.android.api.model.meta.ActionMessage;
import com.dormevio.zhiyue.android.model.ZhiyueModel;
import com.dormevio.zhiyue.android.utils.Log;

import org.apache.http.HttpException;

/**
 * Posts a contribution's text, with an already uploaded image id (or null), on the calling thread.
 * A network or data error becomes code -1 with the reason as its message.
 */
public class SyncPostContribute {
	private static final String TAG = "SyncPostContribute";
	ZhiyueModel zhiyueModel;

	public SyncPostContribute(ZhiyueModel zhiyueModel) {
		this.zhiyueModel = zhiyueModel;
	}

	/**
	 * A blocking network call; run it off the main thread.
	 */
	public ActionMessage execute(String imageId, String text, String targets) {
		try {
			// The model takes text before imageId, the reverse of this method's parameter order. A
			// null from the model is returned unchanged.
			return zhiyueModel.postContribute(text, imageId, targets);
		} catch (HttpException e) {
			Log.e(TAG, e);
			return new ActionMessage(-1, "发送失败，网络连接出错");
		} catch (DataParserException e) {
			Log.e(TAG, e);
			return new ActionMessage(-1, "发送失败，服务器返回数据错误");
		}
	}
}
