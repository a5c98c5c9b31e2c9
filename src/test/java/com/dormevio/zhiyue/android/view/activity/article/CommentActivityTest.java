/*
 * Checks the comment screen reached from an article's comment button: paging, row rebinding,
 * posting text and audio comments, and the failure when the server is unreachable. Comments are
 * planted on the server through ArticleTestBase. The screen is opened from a built
 * ArticleActivity, and rows are read by asking the list's adapter for views directly. Tests that
 * check the article afterwards keep its controller, because pause and resume make the article
 * redraw its comment count and first slot.
 */
package com.dormevio.zhiyue.android.view.activity.article;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.dormevio.zhiyue.android.R;
import com.dormevio.zhiyue.android.model.meta.article.ArticleComment;
import com.dormevio.zhiyue.android.view.commen.ArticleCommentItemViewFactory;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** The comment screen, opened from the article's comment button. */
@RunWith(RobolectricTestRunner.class)
public class CommentActivityTest extends ArticleTestBase {

	/**
	 * Clicks the article's fourth footer button and builds CommentActivity from the intent it
	 * started. It fails if that intent targets another screen.
	 */
	static CommentActivity openComments(ArticleActivity article) {
		article.findViewById(R.id.btn_footer_3).performClick();
		Intent intent = shadowOf(article).getNextStartedActivity();
		assertEquals(CommentActivity.class.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(CommentActivity.class, intent).setup().get();
	}

	static int rows(CommentActivity c) {
		ListView list = c.findViewById(R.id.comment_list);
		// The adapter count includes footer views such as the load-more row, so they are
		// subtracted to count comments only.
		return list.getAdapter().getCount() - list.getFooterViewsCount();
	}

	/** The row view of the comment at position, as the list draws it. */
	static View row(CommentActivity c, int position) {
		ListView list = c.findViewById(R.id.comment_list);
		// A null convertView asks the adapter for a new row rather than a recycled one.
		return list.getAdapter().getView(position, null, list);
	}

	static String rowText(CommentActivity c, int position) {
		return ((TextView) row(c, position).findViewById(R.id.text_field)).getText().toString();
	}

	@Test
	public void listsTheCommentsAndLoadsMoreUntilNoneAreLeft() throws Exception {
		// With twelve comments the screen first shows the newest three, with comment 12 on top.
		for (int i = 1; i <= 12; i++)
			commentByOther("2004", "comment " + i);
		CommentActivity c = openComments(openArticle("2004"));
		View more = c.findViewById(R.id.more_comments);
		assertEquals(3, rows(c));
		assertEquals("comment 12", rowText(c, 0));
		assertEquals(View.VISIBLE, more.getVisibility());

		// One tap loads the rest, giving 12 rows with comment 1 last. Another tap finds nothing
		// more, hides the link and shows a toast.
		more.performClick();
		waitFor(() -> rows(c) == 12);
		assertEquals("comment 1", rowText(c, 11));
		more.performClick();
		waitFor(() -> more.getVisibility() == View.GONE);
		assertEquals("没有更多评论了", ShadowToast.getTextOfLatestToast());
		assertEquals(12, rows(c));
	}

	@Test
	public void aRowReboundToACommentWithoutAvatarDropsTheLastAvatar() throws Exception {
		commentByOther("2004", "one");
		CommentActivity c = openComments(openArticle("2004"));
		View row = row(c, 0);
		ImageView avatar = row.findViewById(R.id.user_avatar);
		// Waits for the first comment's avatar to load, so that there is an image left to clear.
		waitFor(() -> avatar.getDrawable() != null);
		// Reads the adapter's private item view factory in order to rebind the same row view, as
		// the list does when it reuses a row.
		ArticleCommentItemViewFactory factory = ReflectionHelpers.getField(ReflectionHelpers.getField(c, "adapter"),
				"itemViewFactory");
		// The new comment's avatar argument is empty, so rebinding must clear the previous
		// drawable rather than keep it.
		factory.rebuild(row, new ArticleComment("c9", "访客", "", "hello", 0, 0, 0));
		assertNull(avatar.getDrawable());
	}

	@Test
	public void postingATextCommentShowsItInTheListOnTheServerAndInTheArticle() throws Exception {
		// The article is kept as a controller so it can be paused and resumed after posting.
		ActivityController<ArticleActivity> article = Robolectric.buildActivity(ArticleActivity.class,
				articleIntent("2004")).setup();
		CommentActivity c = openComments(article.get());
		((EditText) c.findViewById(R.id.comment_input)).setText("写得真好");
		c.findViewById(R.id.btn_send).performClick();
		waitFor(() -> rows(c) == 1);
		assertEquals("写得真好", rowText(c, 0));
		assertEquals("评论成功", ShadowToast.getTextOfLatestToast());
		// The comment appears in the server's list for article 2004 whatever device id asks.
		assertTrue(call("/api/comments?appId=1001&deviceId=x&articleId=2004", null).contains("写得真好"));

		// Resume is what makes the article redraw. Afterwards it shows one comment in its count
		// and in its first slot.
		article.pause().resume();
		assertEquals("1", ((TextView) article.get().findViewById(R.id.comment_num)).getText().toString());
		View slot = article.get().findViewById(R.id.comment_item_0);
		assertEquals("写得真好", ((TextView) slot.findViewById(R.id.text_field)).getText().toString());
	}

	@Test
	public void anAudioCommentUploadsAndPlaysBack() throws Exception {
		// Recording needs RECORD_AUDIO. Every media source is reported as 3000 ms long, so
		// playback can finish as the looper clock advances.
		shadowOf(app()).grantPermissions(Manifest.permission.RECORD_AUDIO);
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
		ActivityController<ArticleActivity> article = Robolectric.buildActivity(ArticleActivity.class,
				articleIntent("2004")).setup();
		CommentActivity c = openComments(article.get());
		TextView record = c.findViewById(R.id.btn_record);
		record.performClick();
		// The first click starts recording and relabels the button as stop-and-send.
		assertEquals("停止并发送", record.getText().toString());
		// Writes a small file at the recording path in the cache directory before stopping, so the
		// upload has content to send.
		Files.write(new File(c.getCacheDir(), "comment_record.amr").toPath(), new byte[] { '#', '!', 'A', 'M', 'R' });
		record.performClick();
		waitFor(() -> rows(c) == 1);
		assertEquals("语音评论成功", ShadowToast.getTextOfLatestToast());
		article.pause().resume();
		assertEquals("1", ((TextView) article.get().findViewById(R.id.comment_num)).getText().toString());
		assertEquals(View.VISIBLE, article.get().findViewById(R.id.comment_item_0).findViewById(R.id.voice_field).getVisibility());

		View row = row(c, 0);
		assertEquals(View.VISIBLE, row.findViewById(R.id.voice_field).getVisibility());
		// Play shows the progress bar until the player is ready. Then one player is held and pause
		// replaces play.
		row.findViewById(R.id.btn_play).performClick();
		assertEquals(View.VISIBLE, row.findViewById(R.id.progressBar).getVisibility());
		waitFor(() -> c.players.size() == 1);
		assertEquals(View.VISIBLE, row.findViewById(R.id.btn_pause).getVisibility());
		assertEquals(View.GONE, row.findViewById(R.id.btn_play).getVisibility());

		// Pause reveals continue, and continue hides it again.
		row.findViewById(R.id.btn_pause).performClick();
		assertEquals(View.VISIBLE, row.findViewById(R.id.btn_continue).getVisibility());
		row.findViewById(R.id.btn_continue).performClick();
		assertEquals(View.INVISIBLE, row.findViewById(R.id.btn_continue).getVisibility());

		// Once the clock runs past 3000 ms, playback ends: play is shown again and no player is
		// held.
		waitFor(() -> row.findViewById(R.id.btn_play).getVisibility() == View.VISIBLE);
		assertEquals(0, c.players.size());
	}

	@Test
	public void withTheServerDownPostingShowsTheFailureText() throws Exception {
		CommentActivity c = openComments(openArticle("2004"));
		// Points the app at a loopback port where the post cannot connect. This is done after the
		// screen has loaded, so only the post fails.
		System.setProperty("zhiyue.server", "http://127.0.0.1:1");
		((EditText) c.findViewById(R.id.comment_input)).setText("有人吗");
		c.findViewById(R.id.btn_send).performClick();
		waitFor(() -> "网络不给力，评论失败".equals(ShadowToast.getTextOfLatestToast()));
		// The failed post adds no row.
		assertEquals(0, rows(c));
	}
}
