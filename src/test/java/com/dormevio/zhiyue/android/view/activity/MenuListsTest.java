/*
 * Drives the search, cover list and community screens against the fresh ContentServer that
 * ScreensTestBase starts for each test, and checks rows, paging and opened articles against the
 * server's sample data. Each screen is built with Robolectric, and settle() lets its background
 * loads finish before rows are read with the base class's rows, row and text helpers. The
 * community test first posts contributions through the app model so there is enough data for two
 * pages. It then follows one contribution's like state between the community list and the my-likes
 * screen.
 */
package com.dormevio.zhiyue.android.view.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.dormevio.zhiyue.android.R;
import com.dormevio.zhiyue.android.api.provider.ContribProvider.ContribType;
import com.dormevio.zhiyue.android.view.activity.article.ArticleActivity;
import com.dormevio.zhiyue.android.view.activity.community.CommunityActivity;
import com.dormevio.zhiyue.android.view.activity.factory.ArticleActivityFactory;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/**
 * Searching, the cover list and the community's contribution list with its likes, against the
 * content server stand-in.
 */
public class MenuListsTest extends ScreensTestBase {

	@Test
	public void searchListsMatchesPagesByOffsetFindsNothingForNoMatchAndOpensAResult() throws Exception {
		SearchResultActivity activity = Robolectric.buildActivity(SearchResultActivity.class).setup().get();
		ListView list = (ListView) activity.findViewById(R.id.search_list);
		View more = activity.findViewById(R.id.list_more);

		search(activity, "公园");
		// "公园" matches a single article in the sample data.
		assertEquals(1, rows(list));
		assertEquals("春天来了：城市公园迎来赏花季", title(list, 0));

		// Every article has a "。"; pages of 5 come by offset until the server answers "-1".
		search(activity, "。");
		// Counts the first page; each click on the visible "more" footer must add rows, and the
		// loop ends when the footer hides.
		int pages = 1;
		while (more.getVisibility() == View.VISIBLE) {
			int before = rows(list);
			more.performClick();
			settle();
			assertTrue(rows(list) > before);
			pages++;
		}
		// Every article but the members-only 2010, which a non-VIP device is not given.
		assertEquals(9, rows(list));
		// Nine rows at 5 per page arrive as 5 then 4, so two pages.
		assertEquals(2, pages);

		shadowOf(list).performItemClick(0);
		Intent article = shadowOf(activity).getNextStartedActivity();
		assertEquals(ArticleActivity.class.getName(), article.getComponent().getClassName());
		// The opened article is the one in the clicked row.
		assertEquals(title(list, 0), ArticleActivityFactory.getInputAtom(article).getArticleTitle());

		// A word matching nothing empties the list and shows the empty view.
		search(activity, "没有这个词");
		assertEquals(0, rows(list));
		assertEquals(View.VISIBLE, activity.findViewById(R.id.search_empty).getVisibility());
	}

	@Test
	public void coverListShowsTheServersCoverAndOpensItsArticle() throws Exception {
		CoverListActivity activity = Robolectric.buildActivity(CoverListActivity.class).setup().get();
		// The list loads in the background, so it must settle before rows are counted.
		settle();
		ListView list = (ListView) activity.findViewById(R.id.cover_list);
		assertEquals(1, rows(list));
		assertEquals("春天来了", title(list, 0));

		shadowOf(list).performItemClick(0);
		settle();
		Intent article = shadowOf(activity).getNextStartedActivity();
		assertEquals(ArticleActivity.class.getName(), article.getComponent().getClassName());
		// The cover opens article 2001.
		assertEquals("2001", ArticleActivityFactory.getInputAtom(article).getArticle().getId());
	}

	@Test
	public void communityPagesToTheEndAndLikeThenCancelLikeChangesTheItemAndMyLikes() throws Exception {
		for (int i = 0; i < 9; i++) {
			// Nine posts through the model, each of which must return code 0.
			assertEquals(0, app.getZhiyueModel().postContribute("第" + i + "条", null, null).getCode());
		}
		// CommunityActivity.start needs an activity to start from; the Intent it records is then
		// built into the real screen.
		Activity host = host();
		CommunityActivity.start(host, true, ContribType.ALL);
		ActivityController<CommunityActivity> all = Robolectric.buildActivity(CommunityActivity.class,
				shadowOf(host).getNextStartedActivity()).setup();
		settle();
		ListView list = (ListView) all.get().findViewById(R.id.contrib_list);
		// With these start arguments, the left header button is hidden.
		assertEquals(View.GONE, all.get().findViewById(R.id.btn_header_left).getVisibility());
		// 3 contributions of the sample data and 9 new ones, 10 to a page.
		assertEquals(10, rows(list));
		all.get().findViewById(R.id.list_more).performClick();
		settle();
		// The second page brings the remaining 2 of 12 and hides the "more" footer.
		assertEquals(12, rows(list));
		assertEquals(View.GONE, all.get().findViewById(R.id.list_more).getVisibility());

		// The newest post, below any pinned contribution.
		int newest = 0;
		// Searched by text because pinned contributions may come first; a missing post ends the
		// loop with an error from row.
		while (!"第8条".equals(text(row(list, newest), R.id.contrib_text))) {
			newest++;
		}
		TextView like = (TextView) row(list, newest).findViewById(R.id.btn_like);
		assertEquals("喜欢 0", like.getText().toString());
		like.performClick();
		settle();
		// row builds a new view each time, so the like button is looked up again after every
		// change.
		like = (TextView) row(list, newest).findViewById(R.id.btn_like);
		// Once liked, the label turns to cancel-like with a count of 1, and the button is
		// selected.
		assertEquals("取消喜欢 1", like.getText().toString());
		assertTrue(like.isSelected());

		// My likes loads after the like, then the like is cancelled on the community list.
		all.get().findViewById(R.id.btn_header_right_1).performClick();
		ActivityController<CommunityActivity> myLikes = Robolectric.buildActivity(CommunityActivity.class,
				shadowOf(all.get()).getNextStartedActivity()).setup();
		settle();
		ListView likedList = (ListView) myLikes.get().findViewById(R.id.contrib_list);
		assertEquals(1, rowsWithText(likedList, "第8条"));
		// Paused so that each later resume shows the my-likes list after the like has changed on
		// the community list.
		myLikes.pause();

		like.performClick();
		settle();
		like = (TextView) row(list, newest).findViewById(R.id.btn_like);
		assertEquals("喜欢 0", like.getText().toString());
		assertFalse(like.isSelected());
		myLikes.resume();
		assertEquals(0, rowsWithText(likedList, "第8条"));
		myLikes.pause();

		// Liking again must bring the post back into my likes.
		like.performClick();
		settle();
		assertEquals("取消喜欢 1", ((TextView) row(list, newest).findViewById(R.id.btn_like)).getText().toString());
		myLikes.resume();
		assertEquals(1, rowsWithText(likedList, "第8条"));
	}

	private static int rowsWithText(ListView list, String contribText) {
		int count = 0;
		// Builds each row's view to read its contribution text.
		for (int i = 0; i < rows(list); i++) {
			if (contribText.equals(text(row(list, i), R.id.contrib_text)))
				count++;
		}
		return count;
	}

	private static void search(SearchResultActivity activity, String word) throws Exception {
		((EditText) activity.findViewById(R.id.search_keyword)).setText(word);
		activity.findViewById(R.id.btn_search).performClick();
		// Waits for the search request and its result to reach the list.
		settle();
	}

	private static String title(ListView list, int position) {
		// Reads R.id.title from a freshly built view of the row.
		return text(row(list, position), R.id.title);
	}

}
