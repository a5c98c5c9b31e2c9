/*
 * Base for comment row factories. Subclasses implement rebuild and call initCommentContent to lay
 * out a comment body and, for audio comments, to wire the play, pause and continue buttons. Play
 * starts an ArticleAudioLoaderTask, and its callback starts an ArticleAudioPlayerTask for the
 * loaded file. Both tasks report back through the two callback fields, which show any status
 * message and set the play state. The players map is shared with the player task and looked up by
 * comment id for pause and continue.
 */
package com.dormevio.zhiyue.android.view.commen;

import android.content.Context;
import android.view.View;
import android.widget.Toast;

import com.dormevio.zhiyue.android.model.ZhiyueModel;
import com.dormevio.zhiyue.android.model.meta.article.ArticleComment;
import com.dormevio.zhiyue.android.utils.audio.AudioPlayMap;
import com.dormevio.zhiyue.android.utils.audio.AudioPlayer;
import com.dormevio.zhiyue.android.view.ayncio.ArticleAudioLoaderTask;
import com.dormevio.zhiyue.android.view.ayncio.ArticleAudioPlayerTask;
import com.dormevio.zhiyue.android.view.ayncio.PlayingResult;

import java.io.File;

public abstract class CommentItemViewFactoryBase {
	final Context context;
	final ZhiyueModel zhiyueModel;
	/**
	 * Keyed by the comment id passed as audioId, as the pause and continue handlers look players
	 * up by it.
	 */
	final AudioPlayMap players;
	
	public CommentItemViewFactoryBase(Context context, 
									  ZhiyueModel zhiyueModel, AudioPlayMap players) {
		this.context = context;
		this.zhiyueModel = zhiyueModel;
		this.players = players;
	}
	
	protected void initCommentContent(View commentContentView, ArticleComment comment) {
		CommentContentView commentContent = 
				new CommentContentView(commentContentView, comment);
		// type 1 is an audio comment
		if(comment.getType() == 1) {
			setAudioContent(commentContent.getCommentAudioView(), comment.getId());
		}
	}
	
	private void setAudioContent(final CommentAudioView audioView, final String audioId) {
		// Each bind resets the controls to NULL and replaces every listener, so a recycled row
		// does not keep the previous comment's state or handlers.
		audioView.setAudioPlayStat(CommentAudioView.Stat.NULL);
		// 设置播放按钮
		audioView.setPlayButtonOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// With more than three entries in the map, play is refused. For example, size 4
				// shows the toast and returns, while size 3 still starts a load.
				if (players.size() > 3) {
					Toast.makeText(context, "你打开太多语音播放了", Toast.LENGTH_SHORT).show();
					return;
				}
				audioView.setAudioPlayStat(CommentAudioView.Stat.LOADING);
				new ArticleAudioLoaderTask(zhiyueModel, audioId, audioView)
						.setCallBack(articleAudioLoaderTaskCallBack)
						.execute(); 
			}
		});
		
		// 设置暂停按钮
		audioView.setPauseButtonOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Pause does nothing, and the state is unchanged, when no player is registered for
				// this id.
				AudioPlayer player = players.get(audioId);
				if (player != null) {
					player.pause();
					audioView.setAudioPlayStat(CommentAudioView.Stat.PAUSING);
				}
			}
		});
		
		audioView.setContinueButtonOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AudioPlayer player = players.get(audioId);
				// Continue acts only on a registered player that reports being paused.
				if (player != null && player.isPaused()) {
					player.resume();
					audioView.setAudioPlayStat(CommentAudioView.Stat.PLAYING);
				}
			}
		});
	}
		
	/**
	 * Called with the player task's result. It shows any non-empty status message and puts the
	 * controls back to NULL. Exceptions from the toast are swallowed, so the state reset still
	 * runs.
	 */
	ArticleAudioPlayerTask.Callback articleAudioPlayerTaskCallBack = 
			new ArticleAudioPlayerTask.Callback() {
		@Override
		public void handle(PlayingResult result) {
			String msg = result.getRunningStat();
			if(msg != null && !msg.equalsIgnoreCase("")) {
				try {
					Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
				} catch (Exception e) {}

			}
			result.setPlayStat(CommentAudioView.Stat.NULL);
			
		}
	};
	
	/**
	 * Decides what happens after loading. With no file, the play state resets and a network hint
	 * is shown. With a status message, that message is shown and the state resets. Otherwise the
	 * state becomes PLAYING and a player task starts on the file, bound to the result's item view
	 * and the shared players map.
	 */
	ArticleAudioLoaderTask.Callback articleAudioLoaderTaskCallBack = 
			new ArticleAudioLoaderTask.Callback() {
		@Override
		public void handle(PlayingResult result) {
			File file = result.getFile();
			if (file == null) {
				result.setPlayStat(CommentAudioView.Stat.NULL);
				Toast.makeText(context, "请检查网络配置", Toast.LENGTH_SHORT).show();
			} else {
				String msg = result.getRunningStat();
				if(msg != null && !msg.equalsIgnoreCase("")) {
					Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
					result.setPlayStat(CommentAudioView.Stat.NULL);
				} else {
					result.setPlayStat(CommentAudioView.Stat.PLAYING);
					new ArticleAudioPlayerTask(file, result.getItemView(), players)
							.setCallBack(articleAudioPlayerTaskCallBack)
							.execute();
				}
			}	
		}
	};
	
	/**
	 * Binds a comment into an existing row and returns the row to display.
	 */
	public abstract View rebuild(View convertView, ArticleComment comment);
}
