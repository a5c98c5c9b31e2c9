/*
 * Wraps one MediaPlayer for a single file. startPlaying prepares and starts it synchronously and
 * registers it in the shared AudioPlayMap; pause and resume toggle it; onCompletion unregisters
 * it, releases it and reports. startPlaying must run before the other calls, since they all use
 * the MediaPlayer it creates.
 */
package com.dormevio.zhiyue.android.utils.audio;

import android.media.MediaPlayer;

import com.dormevio.zhiyue.android.utils.Log;
import com.dormevio.zhiyue.android.view.ayncio.ArticleAudioPlayerTask;
import com.dormevio.zhiyue.android.view.ayncio.PlayingResult;

import java.io.File;
import java.io.IOException;

/**
 * Plays one audio file. Its audio id is the file name (ZhiyueApi.getAudio stores a comment's
 * audio under its id). It is in the map while playing or paused; at the end it
 * leaves the map and reports the result through the callback.
 */
public class AudioPlayer implements MediaPlayer.OnCompletionListener {

	static final String TAG = "AudioPlayer";

	final File file;
	final ArticleAudioPlayerTask.Callback callback;
	final PlayingResult playingResult;
	final AudioPlayMap players;
	final String audioId;

	MediaPlayer mediaPlayer;
	boolean paused = false;

	public AudioPlayer(File file, ArticleAudioPlayerTask.Callback callback, PlayingResult playingResult,
			AudioPlayMap players) {
		this.file = file;
		this.callback = callback;
		this.playingResult = playingResult;
		this.players = players;
		this.audioId = file.getName();
	}

	public void startPlaying() throws IOException {
		mediaPlayer = new MediaPlayer();
		try {
			mediaPlayer.setDataSource(file.getAbsolutePath());
			mediaPlayer.setOnCompletionListener(this);
			mediaPlayer.prepare();
			mediaPlayer.start();
		} catch (IOException | RuntimeException e) {
			// On a failed setup, the new MediaPlayer is released and the error rethrown, so the
			// player never joins the map.
			mediaPlayer.release();
			throw e;
		}
		// Joining only after start succeeds keeps the map limited to players that are actually
		// playing or paused.
		players.put(audioId, this);
		Log.d(TAG, "start playing " + audioId);
	}

	public void pause() {
		mediaPlayer.pause();
		paused = true;
	}

	public void resume() {
		mediaPlayer.start();
		paused = false;
	}

	public boolean isPaused() {
		return paused;
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		Log.d(TAG, "finish playing " + audioId);
		// Leaving the map before the callback runs means the callback already sees this id as no
		// longer playing.
		players.remove(audioId);
		release();
		if (callback != null) {
			callback.handle(playingResult);
		}
	}

	void release() {
		mediaPlayer.release();
	}
}
