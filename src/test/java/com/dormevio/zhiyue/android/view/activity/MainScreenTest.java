/*
 * Drives the main screen and its side menu against a live ContentServer, and checks each screen
 * state against what the same server answers over HTTP, so expectations follow the server's data
 * rather than fixed values. One server runs for the whole class. It is started on a free port and
 * published through the "zhiyue.server" property before any launch, and stopped after the last
 * test. The server helper fetches the JSON each test compares against, adding the app's default
 * URL parameters so the answer matches what this device is given. waitForPage, shownCardTitle,
 * menuTitles and menuItem read the activity's views after launchMain has started it.
 */
package com.dormevio.zhiyue.android.view.activity;

import static com.dormevio.zhiyue.android.AppStart.launchMain;
import static com.dormevio.zhiyue.android.AppStart.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dormevio.stub.ContentServer;
import com.dormevio.zhiyue.android.R;
import com.dormevio.zhiyue.android.ZhiyueApplication;
import com.dormevio.zhiyue.android.utils.GlobalSettings;
import com.dormevio.zhiyue.android.view.activity.factory.ArticleActivityFactory;
import com.dormevio.zhiyue.android.view.activity.factory.InternalBrowserFactory;
import com.dormevio.zhiyue.android.view.activity.factory.SplashActivityFactory;
import com.dormevio.zhiyue.android.view.widget.MenuItemView;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * The main screen and its side menu against the content server stand-in, the app started as a user
 * starts it: through the launcher's splash.
 */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

	/**
	 * Shared by every test in the class, so state one test creates on it, such as the bind and
	 * like in myLikeAndTheFeedReloadThePage, stays for the tests that run after it.
	 */
	static ContentServer server;

	@BeforeClass
	public static void startServer() throws Exception {
		// Port 0 lets the system pick a free port; getBaseUrl then carries the real one.
		server = new ContentServer(0);
		server.start();
		System.setProperty("zhiyue.server", server.getBaseUrl());
	}

	@AfterClass
	public static void stopServer() {
		server.stop();
	}

	@Test
	public void launchShowsTheFeedCardsAndHeadlinesFromTheServer() throws Exception {
		BaseMainActivity main = launchMain();
		waitForPage(main);

		// Fetched from the same server after the page has loaded, so counts and titles compare
		// with what the app received.
		JsonNode feed = server("/api/feeds");
		assertEquals("我的订阅", main.getMainTitle());
		// Only the first feed response is compared; later pages arrive through paging, as the
		// paging test shows.
		assertEquals(feed.get("items").size(), pager(main).getAdapter().getCount());
		assertEquals(feed.get("items").get(0).get("article").get("title").asText(), shownCardTitle(main));
		assertTrue(main.findViewById(R.id.headline_holder).isShown());
		assertEquals(feed.get("headlines").get(0).get("title").asText(),
				((TextView) main.findViewById(R.id.headline_title)).getText().toString());
	}

	@Test
	public void theFirstLaunchOfADayOffersTheServersNewerVersionOnce() throws Exception {
		// Turns on the update check for this launch; the second launch below must then show no
		// dialog, so the offer appears only once.
		GlobalSettings.getInstance(RuntimeEnvironment.getApplication()).setNeedCheckUpdate(true);
		launchMain();
		assertTrue(waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 15000));
		// The first line of the dialog message, split on "\n", must equal the version the server
		// reports.
		assertEquals(server("/api/version").get("version").asText(),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().split("\n")[0]);

		// Clears the recorded dialog so that a null afterwards means the second launch showed
		// none.
		ShadowAlertDialog.reset();
		// Waits for the page so the second launch has run its startup before the null assertion.
		waitForPage(launchMain());
		assertEquals(null, ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void pagingNearTheEndLoadsMoreUntilTheServerHasNoMore() throws Exception {
		final BaseMainActivity main = launchMain();
		waitForPage(main);
		// Walks the server's feed pages directly, following "next" until it reads "-1", to learn
		// the full item list and its last title.
		List<String> all = new ArrayList<String>();
		String next = null;
		do {
			// The first request carries no next parameter; server() then joins the device
			// parameters with "?" or "&" as needed.
			JsonNode page = server("/api/feeds" + (next == null ? "" : "?next=" + next));
			for (JsonNode item : page.get("items")) {
				all.add(item.get("article").get("title").asText());
			}
			next = page.get("next").asText();
		} while (!"-1".equals(next));
		// Guards the premise: the first page must hold fewer items than the whole feed, or no
		// paging would happen.
		assertTrue(all.size() > pager(main).getAdapter().getCount());

		// Jumps to the last card to trigger loading the next page, and waits for each fetch to
		// end; capped at 5 rounds so a feed that never ends cannot loop forever. For example, a
		// feed of 3 pages stops after 2 rounds, when isHasMoreData turns false.
		for (int i = 0; i < 5 && main.isHasMoreData(); i++) {
			pager(main).setCurrentItem(pager(main).getAdapter().getCount() - 1, false);
			assertTrue(waitUntil(() -> !main.isGettingMore(), 15000));
		}

		assertFalse(main.isHasMoreData());
		assertEquals(all.size(), pager(main).getAdapter().getCount());
		// After the last page the pager still shows the card it jumped to, whose title is the last
		// item of the last page.
		assertEquals(all.get(all.size() - 1), shownCardTitle(main));
	}

	@Test
	public void theMenuListsTheServersColumns() throws Exception {
		BaseMainActivity main = launchMain();
		List<String> titles = menuTitles(main);
		List<String> columns = new ArrayList<String>();
		for (JsonNode column : server("/api/columns")) {
			columns.add(column.get("name").asText());
		}
		// The columns follow the entry titled "栏目"; if that entry is missing, indexOf gives -1 and
		// first becomes 0, so the comparison fails on the leading entries.
		int first = titles.indexOf("栏目") + 1;
		assertEquals(columns, titles.subList(first, first + columns.size()));

		// The left header button opens the sliding menu.
		main.findViewById(R.id.btn_header_left).performClick();
		assertTrue(main.mainMenuController.getSlidingMenu().isMenuShowing());
	}

	@Test
	public void pickingATypeZeroColumnShowsItsArticles() throws Exception {
		BaseMainActivity main = launchMain();
		waitForPage(main);
		// A type-0 column shows its articles in the pager; type 1 opens a web page instead, as the
		// next test checks.
		JsonNode column = column(0);
		menuItem(main, column.get("name").asText()).performClick();
		waitForPage(main);

		// The expected cards are the articles the server returns for this column's clip id.
		JsonNode page = server("/api/clip?content=1&clipId=" + column.get("id").asText());
		assertEquals(column.get("name").asText(), main.getMainTitle());
		assertEquals(page.get("articles").size(), pager(main).getAdapter().getCount());
		assertEquals(page.get("articles").get(0).get("title").asText(), shownCardTitle(main));
		// Picking a column also closes the menu.
		assertFalse(main.mainMenuController.getSlidingMenu().isMenuShowing());
	}

	@Test
	public void pickingATypeOneColumnOpensItsWebPageInTheInternalBrowser() throws Exception {
		BaseMainActivity main = launchMain();
		JsonNode column = column(1);
		menuItem(main, column.get("name").asText()).performClick();

		// Robolectric records the started Intent instead of launching the browser, so its extras
		// can be read back.
		Intent intent = shadowOf(main).getNextStartedActivity();
		ZhiyueApplication app = (ZhiyueApplication) main.getApplication();
		assertEquals(InternalBrowser.class.getName(), intent.getComponent().getClassName());
		assertEquals(column.get("name").asText(), InternalBrowserFactory.getInputTitle(intent));
		// The expected URL is the base URL + "/column/" + id + "?" + default params; for example,
		// id 7 gives the base URL followed by "/column/7?" and the params.
		assertEquals(server.getBaseUrl() + "/column/" + column.get("id").asText() + "?" + app.getUrlDefaultParam(),
				InternalBrowserFactory.getInputUrl(intent));
	}

	@Test
	public void myLikeAndTheFeedReloadThePage() throws Exception {
		// A user who bound a vendor (so the menu offers "my like") and liked an article.
		HttpURLConnection bind = (HttpURLConnection) new URL(server.getBaseUrl() + "/bind?vendor=11&" + params())
				.openConnection();
		// Redirects are not followed, so the 302 of the bind itself can be checked.
		bind.setInstanceFollowRedirects(false);
		assertEquals(302, bind.getResponseCode());
		// The third feed item (index 2) is liked, so "my like" must show it and not the feed's
		// first card.
		JsonNode liked = server("/api/feeds").get("items").get(2).get("article");
		post("/api/like", "share=0&articleId=" + liked.get("id").asText() + "&" + params());

		BaseMainActivity main = launchMain();
		waitForPage(main);
		menuItem(main, "我的喜欢").performClick();
		waitForPage(main);
		assertEquals("我的喜欢", main.getMainTitle());
		// Exactly one card: the article liked above.
		assertEquals(1, pager(main).getAdapter().getCount());
		assertEquals(liked.get("title").asText(), shownCardTitle(main));

		// Picking "订阅" returns to the feed, so its first card must come back.
		menuItem(main, "订阅").performClick();
		waitForPage(main);
		assertEquals("我的订阅", main.getMainTitle());
		assertEquals(server("/api/feeds").get("items").get(0).get("article").get("title").asText(),
				shownCardTitle(main));
	}

	@Test
	public void aNotifiedArticleAndAFailedDraftOpenOnceTheMainScreenShows() throws Exception {
		JsonNode article = server("/api/article?articleId=2005");
		// The launch intent carries both a notification holding article 2005's JSON and, merged in
		// with putExtras, a draft extra, so both screens must open.
		Intent notified = SplashActivityFactory.buildIntentFromNotify("any", article.toString());
		notified.putExtras(SplashActivityFactory.buildIntentFromDraft(RuntimeEnvironment.getApplication(), null));

		BaseMainActivity main = launchMain(notified);

		List<String> opened = new ArrayList<String>();
		// Drains every started intent Robolectric recorded. Each one is named by its short class
		// name, plus the article id for intents with an "atom" extra, for example
		// ".view.activity.article.ArticleActivity 2005".
		for (Intent i = shadowOf(main).getNextStartedActivity(); i != null; i = shadowOf(main).getNextStartedActivity()) {
			opened.add(i.getComponent().getShortClassName() + (i.hasExtra("atom")
					? " " + ArticleActivityFactory.getInputAtom(i).getArticle().getId() : ""));
		}
		// The list is the failure message, so a miss shows what did open.
		assertTrue(opened.toString(), opened.contains(".view.activity.article.ArticleActivity 2005"));
		assertTrue(opened.toString(), opened.contains(".view.activity.DraftActivity"));
	}

	@Test
	public void theSplashShowsTheWatermarkOnlyForAUserUploadAppThatIsNotFull() throws Exception {
		JsonNode build = server("/api/build");
		// The watermark is expected only when the build is not full and is a user upload. For
		// example, full=0 with userUpload=1 gives true, while full=1 gives false whatever
		// userUpload is.
		boolean needed = build.get("full").asInt() != 1 && build.get("userUpload").asInt() == 1;
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		assertEquals(needed, splash.findViewById(R.id.watermark).getVisibility() == View.VISIBLE);
	}

	// helpers

	static ViewPager pager(BaseMainActivity main) {
		return (ViewPager) main.findViewById(R.id.main_pic);
	}

	/** Waits until a page has loaded (its loading field is hidden again). */
	static void waitForPage(final BaseMainActivity main) throws InterruptedException {
		// Both conditions are needed: the adapter appears with the first load, but after a reload
		// the adapter is already set, so only the hidden loading field shows that the reload
		// finished.
		assertTrue(waitUntil(() -> pager(main).getAdapter() != null
				&& main.findViewById(R.id.loading_field).getVisibility() != View.VISIBLE, 15000));
	}

	/** The title on the card the pager shows. */
	static String shownCardTitle(BaseMainActivity main) throws InterruptedException {
		// Uses waitUntil with a condition that never holds as a 100 ms pause before reading card
		// positions.
		waitUntil(() -> false, 100);
		ViewPager pager = pager(main);
		int scroll = pager.getScrollX();
		for (int i = 0; i < pager.getChildCount(); i++) {
			View card = pager.getChildAt(i);
			// The shown card is the child whose left edge equals the pager's scroll offset; for
			// example, with scrollX 640, the card laid out at left 640 is chosen.
			if (card.getLeft() == scroll) {
				return ((TextView) card.findViewById(R.id.card_title)).getText().toString();
			}
		}
		throw new AssertionError("no card in view");
	}

	static List<String> menuTitles(BaseMainActivity main) {
		List<String> titles = new ArrayList<String>();
		ViewGroup list = (ViewGroup) main.mainMenuController.getMenu().findViewById(R.id.menu_list);
		for (int i = 0; i < list.getChildCount(); i++) {
			// Hidden items are skipped so the titles match what the user sees.
			if (list.getChildAt(i).getVisibility() == View.VISIBLE) {
				titles.add(((TextView) list.getChildAt(i).findViewById(R.id.item_title)).getText().toString());
			}
		}
		return titles;
	}

	static MenuItemView menuItem(BaseMainActivity main, String title) {
		ViewGroup list = (ViewGroup) main.mainMenuController.getMenu().findViewById(R.id.menu_list);
		for (int i = 0; i < list.getChildCount(); i++) {
			// Every child is cast to MenuItemView, so the menu list must hold only such rows.
			MenuItemView item = (MenuItemView) list.getChildAt(i);
			if (item.getVisibility() == View.VISIBLE
					&& title.equals(((TextView) item.findViewById(R.id.item_title)).getText().toString())) {
				return item;
			}
		}
		throw new AssertionError("no menu item " + title);
	}

	/** The first column of the given type. */
	static JsonNode column(int type) throws Exception {
		// Columns are checked in server order, so the first match is the first column of that
		// type.
		for (JsonNode column : server("/api/columns")) {
			if (column.get("type").asInt() == type) {
				return column;
			}
		}
		throw new AssertionError("no column of type " + type);
	}

	static String params() {
		ZhiyueApplication app = (ZhiyueApplication) RuntimeEnvironment.getApplication();
		// The app's default URL parameters, added to requests so the server answers as it would
		// answer this device.
		return app.getUrlDefaultParam();
	}

	/** What the server answers this device. */
	static JsonNode server(String pathAndQuery) throws Exception {
		// Adds "&" when the path already has a query and "?" otherwise; for example,
		// "/api/feeds?next=5" becomes "/api/feeds?next=5&" followed by the params.
		String url = server.getBaseUrl() + pathAndQuery + (pathAndQuery.contains("?") ? "&" : "?") + params();
		try (InputStream in = new URL(url).openStream()) {
			return new ObjectMapper().readTree(in);
		}
	}

	static void post(String path, String form) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(server.getBaseUrl() + path).openConnection();
		// Allowing output makes HttpURLConnection send the form body as a POST.
		c.setDoOutput(true);
		try (OutputStream out = c.getOutputStream()) {
			out.write(form.getBytes(StandardCharsets.UTF_8));
		}
		// Reading the response code completes the request; the test demands 200.
		assertEquals(200, c.getResponseCode());
	}
}
