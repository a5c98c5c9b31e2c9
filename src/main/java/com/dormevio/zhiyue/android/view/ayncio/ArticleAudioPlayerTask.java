/*
 * Starts playback of an audio file on a background thread, using an AudioPlayer that shares this
 * task's callback, result object and play map. needCallback decides whether onPostExecute reports.
 * It stays true for a null file or a failed start, and becomes false once startPlaying returns
 * normally.
 */
package com.dormevio.zhiyue.android.view.ayncio;

import android.os.AsyncTask;

import com.dormevio.zhiyue.android.utils.audio.AudioPlayMap;
import com.dormevio.zhiyue.android.utils.audio.AudioPlayer;
import com.dormevio.zhiyue.android.view.commen.CommentAudioView;

import java.io.File;

public class ArticleAudioPlayerTask extends AsyncTask<Void, Void, PlayingResult> {

    final File file;

    Callback callback;

    /**
     * The flag is written in doInBackground and read in onPostExecute, and AsyncTask runs those
     * two steps in that order.
     */
    boolean needCallback = true;

    AudioPlayMap audioPlayerList;

    CommentAudioView itemView;

    public ArticleAudioPlayerTask(File _file, CommentAudioView _itemView,
            AudioPlayMap _audioPlayerList) {
        this.file = _file;
        this.itemView = _itemView;
        this.audioPlayerList = _audioPlayerList;
    }

    public ArticleAudioPlayerTask setCallBack(Callback _callback) {
        this.callback = _callback;
        return this;
    }

    @Override
    protected PlayingResult doInBackground(Void... params) {
        PlayingResult playingResult = new PlayingResult(null, "", itemView);
        // A null file skips playback and is reported as an invalid audio file, with a null file in
        // the result.
        if (file == null) {
            playingResult.setRunningStat("无效的音频文件");
        } else {
            // 播放开始后由 AudioPlayer 通过回调通知结果
            needCallback = false;
            AudioPlayer player = new AudioPlayer(file, callback, playingResult,
                    audioPlayerList);
            try {
                player.startPlaying();
            } catch (Exception e) {
                playingResult.setRunningStat("无效的音频文件");
                needCallback = true;
            }
        }
        return playingResult;
    }

    @Override
    protected void onPostExecute(PlayingResult result) {
        super.onPostExecute(result);
        if (needCallback && callback != null) {
            callback.handle(result);
        }
    }

    public static interface Callback {
        public void handle(PlayingResult result);
    }

}
