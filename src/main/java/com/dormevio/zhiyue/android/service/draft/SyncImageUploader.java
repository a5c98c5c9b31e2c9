/*
 * Calls ZhiyueModel.uploadImage with the image's path and rotation on the calling thread and wraps
 * the answer in an ImagePostResult. Callers therefore see failures as a result rather than an
 * exception.
 */
package com.dormevio.zhiyue.android.service.draft;

import com.dormevio.zhiyue.android.api.io.exception.DataParserException;
import com.dormevio.zhiyue.android.api.model.meta.ActionMessage;
import com.dormevio.zhiyue.android.model.ZhiyueModel;
import com.dormevio.zhiyue.android.model.meta.draft.ImagePostResult;
import com.dormevio.zhiyue.android.model.meta.draft.ImgInfo;
import com.dormevio.zhiyue.android.utils.Log;

import org.apache.http.HttpException;

/**
 * Uploads one image on the calling thread. On success the message of the code-0 result is the
 * image id; a network or data error becomes code -1 with the reason as its message.
 */
public class SyncImageUploader {
	private static final String TAG = "SyncImageUploader";
	ZhiyueModel zhiyueModel;

	public SyncImageUploader(ZhiyueModel zhiyueModel) {
		this.zhiyueModel = zhiyueModel;
	}

	/**
	 * Blocks for the whole upload, so it must run on a worker thread such as an AbstractUploader.
	 */
	public ImagePostResult execute(ImgInfo imgInfo) {
		ActionMessage actionMessage;
		try {
			actionMessage = zhiyueModel.uploadImage(imgInfo.getPath(), imgInfo.getRotate());
		} catch (HttpException e) {
			Log.e(TAG, e);
			actionMessage = new ActionMessage(-1, "图片上传失败，网络连接出错");
		} catch (DataParserException e) {
			Log.e(TAG, e);
			actionMessage = new ActionMessage(-1, "图片上传失败，服务器返回数据错误");
		}
		// Only a null answer from the model itself reaches here, since both catch branches set a
		// message. It gives null rather than a result.
		if (actionMessage == null) {
			return null;
		}
		return new ImagePostResult(actionMessage);
	}
}
