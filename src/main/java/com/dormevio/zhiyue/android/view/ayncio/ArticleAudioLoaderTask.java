/*
 * Fetches an article's audio file through the model on a background thread. It wraps the outcome,
 * together with the list item view, in a PlayingResult and hands it to an optional callback on the
 * main thread.
 */
package com.dormevio.zhiyue.android.view.ayncio;

import android.os.AsyncTask;

import com.dormevio.zhiyue.android.model.ZhiyueModel;
import com.dormevio.zhiyue.android.utils.Log;
import com.dormevio.zhiyue.android.view.commen.CommentAudioView;

import java.io.File;

import org.apache.http.HttpException;

public class ArticleAudioLoaderTask extends AsyncTask<Void, Void, PlayingResult> {

    public static final String FETCH_FAILED = "获取音频失败";

    private static final String LOG = "audioLoader";

    final ZhiyueModel zhiyueModel;

    final String id;

    Callback callback;

    /**
     * The item view is carried unchanged into every PlayingResult, so the handler knows which item
     * to update.
     */
    CommentAudioView itemView;

    //设置回调
    public ArticleAudioLoaderTask setCallBack(Callback _callback) {
        this.callback = _callback;
        return this;
    }

    public ArticleAudioLoaderTask(ZhiyueModel _model, String _articleId, CommentAudioView _itemView) {
        this.id = _articleId;
        this.zhiyueModel = _model;
        this.itemView = _itemView;
    }

    @Override
    protected PlayingResult doInBackground(Void... _args) {
        File audio = null;

        try {
            audio = zhiyueModel.getAudio(id);
        } catch (HttpException e) {
            Log.e(LOG, FETCH_FAILED, e);
            return new PlayingResult(audio, FETCH_FAILED, itemView);
        }

        if (audio == null) {
            Log.i(LOG, FETCH_FAILED);
            return new PlayingResult(audio, FETCH_FAILED, itemView);
        } else {
            return new PlayingResult(audio, "", itemView);
        }
    }


    @Override
    protected void onPostExecute(PlayingResult result) {
        super.onPostExecute(result);
        // The callback is optional; without one, the result is dropped.
        if (callback != null) {
            callback.handle(result);
        }
    }

    public static interface Callback {
        public void handle(PlayingResult result);
    }

}
