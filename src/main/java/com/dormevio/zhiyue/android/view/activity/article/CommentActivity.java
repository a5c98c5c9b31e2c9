/*
 * Runs the comment screen around three asynchronous tasks. The loader fills the shown list, and
 * the text and audio committers post new comments. Two lists are kept: comments is what the
 * adapter shows, and articleComments is the article's own list, handed over through
 * CommentActivityFactory, which gets new comments at its head. The stat object is shared the same
 * way, so its count change reaches the article screen. Recording is a toggle: recorder is non-null
 * exactly while recording, and the record button either starts recording or stops it and uploads.
 */
package com.dormevio.zhiyue.android.view.activity.article;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaRecorder;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.dormevio.zhiyue.android.R;
import com.dormevio.zhiyue.android.ZhiyueApplication;
import com.dormevio.zhiyue.android.api.io.exception.DataParserException;
import com.dormevio.zhiyue.android.api.model.meta.ActionMessage;
import com.dormevio.zhiyue.android.model.ZhiyueModel;
import com.dormevio.zhiyue.android.model.meta.article.ArticleComment;
import com.dormevio.zhiyue.android.model.meta.article.ArticleStat;
import com.dormevio.zhiyue.android.utils.Log;
import com.dormevio.zhiyue.android.utils.audio.AudioPlayMap;
import com.dormevio.zhiyue.android.utils.bitmap.ZhiyueScopedImageFetcher;
import com.dormevio.zhiyue.android.view.activity.FrameActivity;
import com.dormevio.zhiyue.android.view.activity.factory.CommentActivityFactory;
import com.dormevio.zhiyue.android.view.commen.ArticleCommentItemViewFactory;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpException;

/**
 * An article's comments: the list (more pages from the last comment's id), a text box that posts
 * a comment and a record button that records and posts an audio comment. Each posted comment adds
 * one to the article's comment count.
 */
public class CommentActivity extends FrameActivity implements FrameActivity.FrameHeader1btn {

	static final String TAG = "CommentActivity";

	/**
	 * Used both as the cache file extension and as the type sent with the upload, matching the
	 * AMR_NB format set on the recorder.
	 */
	static final String AUDIO_TYPE = "amr";

	private static final int REQUEST_RECORD_AUDIO = 1;

	ZhiyueApplication application;
	ZhiyueModel zhiyueModel;
	ZhiyueScopedImageFetcher imageFetcher;
	final AudioPlayMap players = new AudioPlayMap();

	String articleId;
	ArticleStat stat;
	/**
	 * The caller's list, not a copy; new comments are inserted at index 0 so the article screen
	 * sees them.
	 */
	List<ArticleComment> articleComments;
	/**
	 * The rows the adapter shows, in server order.
	 */
	final List<ArticleComment> comments = new ArrayList<ArticleComment>();
	CommentAdapter adapter;

	TextView moreView;
	EditText input;
	Button recordButton;

	/**
	 * Non-null only between a successful start and releaseRecorder; the record button's click
	 * tests it to choose start or stop.
	 */
	MediaRecorder recorder;
	File recordFile;
	/**
	 * Milliseconds from SystemClock.elapsedRealtime, set after recording starts and used to
	 * compute the length in seconds.
	 */
	long recordStart;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.comment);
		super.initSlidingMenu();
		setHeaderTitle(R.string.title_activity_comment);

		application = (ZhiyueApplication) getApplication();
		zhiyueModel = application.getZhiyueModel();
		imageFetcher = application.createScopedImageFetcher();

		Intent intent = getIntent();
		articleId = CommentActivityFactory.getInputArticleId(intent);
		stat = CommentActivityFactory.getInputStat(intent);

		ListView listView = (ListView) findViewById(R.id.comment_list);
		View moreField = getLayoutInflater().inflate(R.layout.comment_more, listView, false);
		moreView = (TextView) moreField.findViewById(R.id.more_comments);
		moreView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Asks for the page after the last comment shown, using its id as the cursor.
				new CommentLoader(comments.get(comments.size() - 1).getId()).execute();
			}
		});
		// The "more" row is not selectable, so only its own click listener reacts to taps.
		listView.addFooterView(moreField, null, false);
		adapter = new CommentAdapter(new ArticleCommentItemViewFactory(this, zhiyueModel, imageFetcher, players,
				getLayoutInflater()));
		listView.setAdapter(adapter);

		input = (EditText) findViewById(R.id.comment_input);
		findViewById(R.id.btn_send).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				sendText();
			}
		});
		recordButton = (Button) findViewById(R.id.btn_record);
		recordButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (recorder == null) {
					startRecording();
				} else {
					stopRecordingAndSend();
				}
			}
		});

		articleComments = CommentActivityFactory.getInputComments(intent);
		// Comments handed over are shown without loading; the more link appears when fewer are
		// held than the stat's count, e.g. 10 held of 25 shows it. Otherwise the first page is
		// loaded, with the link hidden until that page arrives.
		if (articleComments != null && articleComments.size() > 0) {
			comments.addAll(articleComments);
			moreView.setVisibility(comments.size() < stat.getCommentCount() ? View.VISIBLE : View.GONE);
		} else {
			moreView.setVisibility(View.GONE);
			new CommentLoader(null).execute();
		}
	}

	@Override
	public void btnActionHeaderLeft(View v) {
		finish();
	}

	@Override
	protected void onResume() {
		super.onResume();
		imageFetcher.setExitTasksEarly(false);
	}

	@Override
	protected void onPause() {
		super.onPause();
		imageFetcher.setExitTasksEarly(true);
		imageFetcher.flushCache();
		// Stops any comment audio that is playing before the screen goes to the background.
		players.recycle();
		if (recorder != null) {
			// 离开页面时放弃录音
			releaseRecorder();
		}
	}

	private void notice(int textId) {
		Toast.makeText(this, textId, Toast.LENGTH_SHORT).show();
	}

	/** 评论数加一，文章页返回时显示 */
	private void countNewComment() {
		stat.setCommentCount(stat.getCommentCount() + 1);
	}

	private void sendText() {
		// Text made only of whitespace trims to empty and is refused before any request is made.
		String text = input.getText().toString().trim();
		if (text.length() == 0) {
			notice(R.string.comment_empty);
			return;
		}
		new TextCommiter(text).execute();
	}

	private void startRecording() {
		// Without the permission the method only asks for it and returns;
		// onRequestPermissionsResult calls back in here once it is granted, and a denial leaves
		// the button unchanged.
		if (checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
			requestPermissions(new String[] { Manifest.permission.RECORD_AUDIO }, REQUEST_RECORD_AUDIO);
			return;
		}
		// Always the same cache file, so each recording overwrites the last one.
		recordFile = new File(getCacheDir(), "comment_record." + AUDIO_TYPE);
		recorder = new MediaRecorder();
		try {
			// MediaRecorder needs this order: source, output format, encoder, output file, then
			// prepare and start; any other order makes it throw.
			recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
			recorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
			recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
			recorder.setOutputFile(recordFile.getAbsolutePath());
			recorder.prepare();
			recorder.start();
		} catch (IOException | RuntimeException e) {
			Log.e(TAG, "record failed", e);
			releaseRecorder();
			notice(R.string.comment_record_failed);
			return;
		}
		// Only reached after start succeeded, so the length is measured from real recording time.
		recordStart = SystemClock.elapsedRealtime();
		recordButton.setText(R.string.comment_record_stop);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		if (requestCode == REQUEST_RECORD_AUDIO && grantResults.length > 0
				&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
			startRecording();
		}
	}

	private void stopRecordingAndSend() {
		// Rounds to the nearest second and is never below one: 2400 ms gives (2400+500)/1000 = 2,
		// 2600 ms gives 3, and 300 ms gives 0, raised to 1.
		int seconds = (int) Math.max(1, (SystemClock.elapsedRealtime() - recordStart + 500) / 1000);
		try {
			recorder.stop();
		} catch (RuntimeException e) {
			// 录音太短时 stop 失败，没有可发送的文件
			Log.e(TAG, "stop record failed", e);
			releaseRecorder();
			notice(R.string.comment_record_failed);
			return;
		}
		// The recorder is released before the upload so the file is closed and complete when it is
		// read.
		releaseRecorder();
		new AudioCommiter(recordFile, seconds).execute();
	}

	/**
	 * Callers must ensure recorder is non-null; this also restores the button's start label.
	 */
	private void releaseRecorder() {
		recorder.release();
		recorder = null;
		recordButton.setText(R.string.comment_record);
	}

	/**
	 * Loads the comments after lastId, or the first page when lastId is null (which replaces the
	 * list). The more link stays while a page brings comments. After a posted comment, the first
	 * page's newest comment is that one and goes to the head of the article's comments too.
	 */
	private class CommentLoader extends AsyncTask<Void, Void, List<ArticleComment>> {
		final String lastId;
		/**
		 * True only for the reload that follows a posted text comment.
		 */
		final boolean posted;

		CommentLoader(String lastId) {
			this(lastId, false);
		}

		CommentLoader(String lastId, boolean posted) {
			this.lastId = lastId;
			this.posted = posted;
		}

		@Override
		protected List<ArticleComment> doInBackground(Void... params) {
			try {
				// A null lastId asks the server for the first page.
				return zhiyueModel.getClipManager().getArticleComment(articleId, lastId);
			} catch (HttpException e) {
				Log.e(TAG, "load comments failed", e);
			} catch (DataParserException e) {
				Log.e(TAG, "load comments failed", e);
			}
			// Null marks a failure; an empty list means the server has no more comments.
			return null;
		}

		@Override
		protected void onPostExecute(List<ArticleComment> result) {
			super.onPostExecute(result);
			if (result == null) {
				notice(R.string.comment_load_failed);
				return;
			}
			// The first page replaces the list. Only after a post is its newest entry, the new
			// comment, copied to the article's list.
			if (lastId == null) {
				comments.clear();
				if (posted && !result.isEmpty())
					articleComments.add(0, result.get(0));
			} else if (result.isEmpty()) {
				notice(R.string.comment_no_more);
			}
			comments.addAll(result);
			adapter.notifyDataSetChanged();
			// The link stays while pages bring comments and hides at the first empty one.
			moreView.setVisibility(result.isEmpty() ? View.GONE : View.VISIBLE);
		}
	}

	/** Posts a text comment; null means success, otherwise the failure text. */
	private class TextCommiter extends AsyncTask<Void, Void, String> {
		final String text;

		TextCommiter(String text) {
			this.text = text;
		}

		@Override
		protected String doInBackground(Void... params) {
			try {
				ActionMessage message = zhiyueModel.commentArticle(articleId, text, application.autoShare());
				// Server code 0 means the comment was accepted; any other code shows the server's
				// message after the failure text.
				if (message.getCode() == 0) {
					return null;
				}
				return getString(R.string.comment_failed) + "：" + message.getMessage();
			} catch (HttpException e) {
				Log.e(TAG, "comment failed", e);
				// Network errors and parse errors get different messages, so the user can tell a
				// connection problem from a server reply that could not be read.
				return getString(R.string.comment_net_failed);
			} catch (DataParserException e) {
				Log.e(TAG, "comment failed", e);
				return getString(R.string.comment_failed);
			}
		}

		@Override
		protected void onPostExecute(String failure) {
			super.onPostExecute(failure);
			if (failure != null) {
				Toast.makeText(CommentActivity.this, failure, Toast.LENGTH_SHORT).show();
				return;
			}
			// The input is cleared only on success, so text that failed to post stays available to
			// retry.
			input.setText("");
			countNewComment();
			notice(R.string.comment_success);
			// The text comment is not returned by the post, so the first page is reloaded to show
			// it and to find it for the article's list.
			new CommentLoader(null, true).execute();
		}
	}

	/** Uploads a recorded audio comment and puts it at the top of the list and the article's comments. */
	private class AudioCommiter extends AsyncTask<Void, Void, ArticleComment> {
		final File file;
		final int seconds;

		AudioCommiter(File file, int seconds) {
			this.file = file;
			this.seconds = seconds;
		}

		@Override
		protected ArticleComment doInBackground(Void... params) {
			try {
				// The length goes to the server as a decimal string of whole seconds.
				return zhiyueModel.uploadAudio(file.getAbsolutePath(), AUDIO_TYPE, String.valueOf(seconds), articleId);
			} catch (HttpException e) {
				Log.e(TAG, "upload audio failed", e);
			} catch (DataParserException e) {
				Log.e(TAG, "upload audio failed", e);
			}
			return null;
		}

		@Override
		protected void onPostExecute(ArticleComment comment) {
			super.onPostExecute(comment);
			if (comment == null) {
				notice(R.string.comment_audio_failed);
				return;
			}
			// The server returns the new comment, so it is inserted directly without reloading.
			comments.add(0, comment);
			articleComments.add(0, comment);
			adapter.notifyDataSetChanged();
			countNewComment();
			notice(R.string.comment_audio_success);
		}
	}

	private class CommentAdapter extends BaseAdapter {
		final ArticleCommentItemViewFactory itemViewFactory;

		CommentAdapter(ArticleCommentItemViewFactory itemViewFactory) {
			this.itemViewFactory = itemViewFactory;
		}

		@Override
		public int getCount() {
			return comments.size();
		}

		@Override
		public Object getItem(int position) {
			return comments.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Rows have no stable ids, so the position serves as the id.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// The recycled view is passed on so the factory can reuse it.
			return itemViewFactory.create(convertView, comments.get(position));
		}
	}
}
