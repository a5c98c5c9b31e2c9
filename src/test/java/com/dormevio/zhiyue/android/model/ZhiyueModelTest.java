/*
 * Each test starts a server, points the model at it, and builds a ZhiyueModel with a device id
 * made from System.nanoTime. The tests walk the paging managers (user feed, clips, liked list,
 * contributions), likes and their counters, the image fetcher with its memory and disk caches, and
 * startup. The last two tests build their inputs by hand and use no server.
 */
package com.dormevio.zhiyue.android.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.graphics.Bitmap;
import android.os.Looper;

import com.dormevio.stub.ContentServer;
import com.dormevio.zhiyue.android.ZhiyueApplication;
import com.dormevio.zhiyue.android.api.io.net.ZhiyueUrl;
import com.dormevio.zhiyue.android.api.model.meta.ImageInfo;
import com.dormevio.zhiyue.android.api.provider.ContentProviderTemplateMethod.ExcuteType;
import com.dormevio.zhiyue.android.api.provider.ContribProvider.ContribType;
import com.dormevio.zhiyue.android.model.meta.article.Article;
import com.dormevio.zhiyue.android.model.meta.article.ArticleContent;
import com.dormevio.zhiyue.android.model.meta.card.CardLink;
import com.dormevio.zhiyue.android.model.meta.contrib.ContribList;
import com.dormevio.zhiyue.android.model.transform.ArticleAbstractTransform;
import com.dormevio.zhiyue.android.model.transform.ArticleCommonTransform;
import com.dormevio.zhiyue.android.model.transform.ArticleContentTransform;
import com.dormevio.zhiyue.android.model.transform.HtmlDocumentReader;
import com.dormevio.zhiyue.android.model.transform.HtmlParserImpl;
import com.dormevio.zhiyue.android.system.SystemManagers;
import com.dormevio.zhiyue.android.utils.MD5String;
import com.dormevio.zhiyue.android.utils.bitmap.ImageCache;
import com.dormevio.zhiyue.android.utils.bitmap.ImageWorker;
import com.dormevio.zhiyue.android.utils.bitmap.ZhiyueImageFetcher;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * What the model does against the content server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class ZhiyueModelTest {

	ContentServer server;
	ZhiyueModel model;
	Application app;

	@Before
	public void setUp() throws Exception {
		server = new ContentServer(0);
		server.start();
		System.setProperty(ZhiyueUrl.SERVER_PROPERTY, server.getBaseUrl());
		app = RuntimeEnvironment.getApplication();
		HtmlParserImpl parser = new HtmlParserImpl(320);
		model = new ZhiyueModel("1001", "device-" + System.nanoTime(), false, new SystemManagers(app),
				new ArticleAbstractTransform(320, parser), parser, 640);
	}

	@After
	public void tearDown() {
		server.stop();
	}

	@Test
	public void userFeedPagesUntilTheServerSaysMinusOne() throws Exception {
		CardLink feed = model.getUserFeedManager().getNew();
		// getNew returns the first page of five. Each getMore returns how many items it appended,
		// and here the third request returns -1 because nothing follows.
		assertEquals(5, feed.size());
		assertEquals(4, model.getUserFeedManager().getMore());
		assertEquals(-1, model.getUserFeedManager().getMore());
		// feed is the same CardLink the manager appends to, so it now holds 5 + 4 = 9 ids, from
		// 2001 to 2009.
		List<String> ids = feed.articleIds();
		assertEquals(9, ids.size());
		assertEquals("2001", ids.get(0));
		assertEquals("2009", ids.get(8));
	}

	@Test
	public void clipGetNewThenGetMoreAppendsTheNextPage() throws Exception {
		CardLink clip = model.getClipManager().getNew("101");
		assertEquals(5, clip.size());
		assertEquals("101", model.getClipManager().getClip("101").getMeta().getId());
		assertEquals(2, model.getClipManager().getMore("101"));
		assertEquals(-1, model.getClipManager().getMore("101"));
		assertEquals("2006", clip.articleIds().get(5));
		// getData returns the very CardLink that getNew gave, so callers can keep holding it while
		// pages are appended.
		assertSame(clip, model.getClipManager().getData("101"));
		// a new first page drops the pages below it
		assertEquals(5, model.getClipManager().getNew("101").size());
		// getMore returns 2 again, so the cursor restarted from the first page as well.
		assertEquals(2, model.getClipManager().getMore("101"));
	}

	@Test
	public void likeThenResetUpdatesCountsAndTheLikedList() throws Exception {
		// The starting like count is read from the article itself, so the test does not depend on
		// the sample number.
		Article article = model.getClipManager().getNew("102").getAtom(0).getArticle();
		int likes = article.getStat().getLikeCount();

		// likeArticle updates the Article in place: liked becomes 1, the count rises by one, and
		// the liked list holds only this article.
		assertEquals(0, model.likeArticle(article, false));
		assertEquals(1, article.getUserStat().getLiked());
		assertEquals(likes + 1, article.getStat().getLikeCount());
		assertEquals(1, model.getMyLikedManager().getData().articleIds().size());
		assertEquals(article.getId(), model.getMyLikedManager().getData().articleIds().get(0));

		// resetArticle undoes all three, back to liked 0, the original count and an empty liked
		// list.
		assertEquals(0, model.resetArticle(article));
		assertEquals(0, article.getUserStat().getLiked());
		assertEquals(likes, article.getStat().getLikeCount());
		assertTrue(model.getMyLikedManager().getData().articleIds().isEmpty());
	}

	@Test
	public void htmlArticleWithVideoGetsSummaryAndVideoHint() throws Exception {
		CardLink clip = model.getClipManager().getNew("102");
		Article article = clip.getAtom(0).getArticle();
		assertEquals("2003", article.getId());
		ArticleContent content = article.getContent();
		assertEquals(ArticleContent.Type.HTML, content.getType());
		assertTrue(content.getSummary(), content.getSummary().startsWith("一所大学的实验室展示了一台会叠衣服的家用机器人。研究人员说"));
		assertNotNull(content.getVideoHint());
		assertEquals("img-2003v", content.getVideoHint().getImageId());
		assertTrue(content.getVideoHint().getSrc().endsWith("/media/robot.mp4"));
		assertTrue(content.getHtmlContent().contains("window.video_play.start"));
		assertEquals("img-2003v", article.getImageId());
	}

	@Test
	public void rawArticleSplitsIntoParagraphsWithSummary() throws Exception {
		CardLink clip = model.getClipManager().getNew("101");
		// The second page is needed because 2006 is the sixth item, at index 5, of clip 101.
		model.getClipManager().getMore("101");
		Article article = clip.getAtom(5).getArticle();
		assertEquals("2006", article.getId());
		ArticleContent content = article.getContent();
		// Article 2006 is plain text, so its content is typed RAW_WITH_NOIMAGE and split into
		// three paragraphs.
		assertEquals(ArticleContent.Type.RAW_WITH_NOIMAGE, content.getType());
		assertEquals(3, content.getParagraphs().size());
		assertTrue(content.getSummary().startsWith("市图书馆宣布，自本月起周一至周五夜间开放至晚上十点。读者可凭借书证"));
	}

	@Test
	public void likeContribGoesAfterThePinnedItems() throws Exception {
		// The MYLIKE list returned here is the same object that likeContrib and cancelLikeContrib
		// change later, which is why its size and items are read again.
		model.getContribManagers().queryNewContribList(ExcuteType.REMOTE, ContribType.ALL, null, null);
		ContribList liked = model.getContribManagers().queryNewContribList(ExcuteType.REMOTE, ContribType.MYLIKE,
				null, null);
		int pinned = 0;
		// Counts the pinned items at the top. With two pinned, for example, 3002 is expected at
		// index 2 after the like.
		while (pinned < liked.size() && liked.get(pinned).isPin())
			pinned++;
		assertTrue("the stand-in lists a pinned contribution", pinned > 0);
		int size = liked.size();

		assertTrue(model.getContribManagers().likeContrib("3002"));
		assertEquals(size + 1, liked.size());
		assertEquals("3002", liked.get(pinned).getId());
		assertTrue(liked.get(pinned).isLiked());

		assertTrue(model.getContribManagers().cancelLikeContrib("3002"));
		assertEquals(size, liked.size());
		// An id the server does not know makes likeContrib return false instead of throwing.
		assertFalse(model.getContribManagers().likeContrib("no-such-contrib"));
	}

	@Test
	public void imageLoadsThroughTheFetcherIntoTheCache() throws Exception {
		// the fetcher the application built on its own model and image cache
		ZhiyueImageFetcher fetcher = ((ZhiyueApplication) app).getInternalImageFetcher();
		// The disk cache directory is read so the test can find the file written after the
		// download.
		File dir = fetcher.imageCacheParams().diskCacheDir;

		final AtomicReference<Bitmap> loaded = new AtomicReference<Bitmap>();
		final List<Boolean> calls = new ArrayList<Boolean>();
		ImageWorker.ImageQuery.Callback callback = new ImageWorker.ImageQuery.Callback() {
			@Override
			public void handle(ImageWorker.ImageQuery query, Bitmap bitmap) {
				calls.add(bitmap != null);
				loaded.set(bitmap);
			}
		};
		// false means the bitmap was not in memory and will arrive through the callback later. The
		// loop runs the main looper until it does, for up to about five seconds (500 x 10 ms).
		assertFalse(fetcher.loadImage("img-2001a", 64, 48, null, callback));
		for (int i = 0; i < 500 && calls.isEmpty(); i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertNotNull(loaded.get());
		// The bitmap arrives at the requested 64x48, and the disk cache holds it under the hash of
		// the sized url with a ".0" suffix.
		assertEquals(64, loaded.get().getWidth());
		assertEquals(48, loaded.get().getHeight());
		String url = ZhiyueUrl.genImageUrl("img-2001a", 64, 48);
		assertTrue(new File(dir, ImageCache.hashKeyForDisk(url) + ".0").exists());

		// the second load is served from the memory cache at once
		assertTrue(fetcher.loadImage("img-2001a", 64, 48, null, callback));
		// The memory hit runs the callback before loadImage returns, so calls has two entries
		// without running the looper.
		assertEquals(2, calls.size());
		assertTrue(calls.get(1));
		// a failed download delivers null
		assertFalse(fetcher.loadImage("http://127.0.0.1:1/img/none", callback));
		// Waits for the third callback, which delivers null and so also clears loaded.
		for (int i = 0; i < 500 && calls.size() < 3; i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals(3, calls.size());
		assertNull(loaded.get());
	}

	@Test
	public void startupFillsClipsUserAndVendors() throws Exception {
		// Asks for every part; afterwards the model holds the four clips, the user, both vendors
		// and the first feed page of five.
		model.appStartup("build;css;version;user;feed;columns;cover");
		assertEquals(4, model.getAppClips().size());
		assertEquals("101", model.getAppClips().get(0).getId());
		assertNotNull(model.getUser());
		assertEquals(2, model.getVendors().size());
		assertEquals(5, model.getUserFeedManager().getData().size());
		// the server's columns are the same, so nothing to refresh
		assertFalse(model.checkAndUpdateAppClips());
		// A REMOTE queryVendors asks the server again and gets the same two vendors.
		assertEquals(2, model.queryVendors(ExcuteType.REMOTE).size());
	}

	@Test
	public void rawPageShowsImagesFromTheirLocalFiles() {
		// Built with no server. transform is called with 320, and the 1000x500 image is written
		// out 320 wide and 500 x 320 / 1000 = 160 high.
		ArticleContentTransform transform = new ArticleContentTransform(640, 960, "/data/images", "blue");
		transform.setCssFileName("/data/css/article.css");
		ImageInfo info = new ImageInfo();
		info.setImageId("p1");
		info.setWidth(1000);
		info.setHeight(500);
		HashMap<String, ImageInfo> images = new HashMap<String, ImageInfo>();
		images.put("p1", info);
		// {img:p1} marks where image p1 goes, and the angle brackets in the first line check HTML
		// escaping.
		String text = "first <line>\n{img:p1}\nlast";
		ArticleContent content = new ArticleContent(text.length(), ArticleContent.Type.RAW_WITH_IMAGE, null, images,
				ArticleCommonTransform.split(text), Collections.singletonList(info));

		ArrayList<String> urls = new ArrayList<String>();
		String page = transform.transform(content, urls, 320);

		assertEquals(1, urls.size());
		assertEquals("p1", ArticleContentTransform.getImageId(urls.get(0)));
		String local = "file://" + transform.getLocalImageFileName(urls.get(0));
		assertTrue(page.contains("real_src = \"" + MD5String.getMD5(local) + "\""));
		assertTrue(page.contains("height = '160' width = '320'"));
		assertTrue(page.contains("<p>first &lt;line&gt;</p>"));
		assertTrue(page.contains("href=\"/data/css/article.css\""));
		assertTrue(page.contains("theme-blue"));
		assertEquals(ArticleContent.Type.TRANSFORMED_HTML, content.getType());
	}

	@Test
	public void htmlSummaryReadsTextBetweenTheTags() {
		HtmlParserImpl parser = new HtmlParserImpl(320);
		// The expected "Lead onetwo" shows the node texts joined with no separator; the test trims
		// only the outer whitespace.
		HtmlDocumentReader reader = parser.build("<html><body><div class=\"content\">\nLead <p>one</p>\n<p>two</p></div></body></html>");
		String summary = new ArticleAbstractTransform(320, parser).transform(parser.loadDivNodeList(reader.getDocument()));
		assertEquals("Lead onetwo", summary.trim());
	}
}
