/*
 * Exercises the article screen against the test content server. Each test opens an article through
 * openArticle and drives the WebView through its shadow, which records loads instead of rendering
 * them. The static helpers read the HTML from the last loadDataWithBaseURL and fire onPageFinished
 * by hand. They also wait until every remote image has been swapped for a local file. Links found
 * in that HTML are fed to the WebViewClient to reach the image viewer, the internal browser and
 * the video player. Server-side effects such as views and likes are read back as article JSON.
 */
package com.dormevio.zhiyue.android.view.activity.article;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.dormevio.zhiyue.android.R;
import com.dormevio.zhiyue.android.utils.FontSizeMap;
import com.dormevio.zhiyue.android.utils.UserSettings;
import com.dormevio.zhiyue.android.view.activity.ImgViewerActivity;
import com.dormevio.zhiyue.android.view.activity.InternalBrowser;
import com.dormevio.zhiyue.android.view.activity.SettingSNSConnectionActivity;
import com.dormevio.zhiyue.android.view.activity.factory.ImgViewerActivityFactory;
import com.dormevio.zhiyue.android.view.widget.TouchImageView;

import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

/** The article screen and the image viewer and browser it opens. */
@RunWith(RobolectricTestRunner.class)
public class ArticleActivityTest extends ArticleTestBase {

	/**
	 * Returns the text of the TextView with this id under root. It fails with an exception if the
	 * view is missing or is not a TextView.
	 */
	static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	/**
	 * The shadow of the article's content WebView, which records every load and the WebViewClient
	 * the screen set.
	 */
	static ShadowWebView page(ArticleActivity a) {
		return shadowOf((WebView) a.findViewById(R.id.article_content_field));
	}

	/** The WebView tells the screen its page has loaded. */
	static void pageFinished(ArticleActivity a) {
		// Passes the base URL of the last loaded data, as a real web view would after loading it.
		WebView web = a.findViewById(R.id.article_content_field);
		page(a).getWebViewClient().onPageFinished(web, page(a).getLastLoadDataWithBaseURL().baseUrl);
	}

	/** Loads the page and waits until all its images are swapped for local files. */
	static String loadPageImages(ArticleActivity a) throws Exception {
		pageFinished(a);
		// restImageUrls holds the images still to fetch and empties as each one is swapped in. The
		// URL returned is the last one loaded, which is the swap script.
		waitFor(() -> a.restImageUrls.isEmpty());
		return page(a).getLastLoadedUrl();
	}

	@Test
	public void opensWithTitleSourceTimeNoteAndFirstThreeComments() throws Exception {
		commentByOther("2005", "one");
		commentByOther("2005", "two");
		commentByOther("2005", "three");
		commentByOther("2005", "four");
		ArticleActivity a = openArticle("2005");
		// Opening the article counts a view on the server. Waiting for a view count of 1 makes
		// sure that request has completed.
		waitFor(() -> articleJson("2005").contains("\"views\":1"));
		assertEquals("老街改造完成，百年骑楼重新开放", text(a.getWindow().getDecorView(), R.id.article_title_field));
		assertEquals("城市晚报", text(a.getWindow().getDecorView(), R.id.article_source));
		assertTrue(text(a.getWindow().getDecorView(), R.id.publish_date).length() > 0);
		// Comments come newest first and three are shown, with four in slot 0 and two in slot 2.
		// The more link counts the rest: 4 - 3 = 1.
		assertEquals("four", text(a.findViewById(R.id.comment_item_0), R.id.text_field));
		assertEquals("two", text(a.findViewById(R.id.comment_item_2), R.id.text_field));
		assertEquals("查看其它1条评论", text(a.getWindow().getDecorView(), R.id.more_comments));
		assertEquals("4", text(a.getWindow().getDecorView(), R.id.comment_num));

		// Article 2001 carries an editor's note, so the owner field is shown along with its text
		// and name.
		ArticleActivity noted = openArticle("2001");
		assertEquals(View.VISIBLE, noted.findViewById(R.id.owner_field).getVisibility());
		assertTrue(text(noted.getWindow().getDecorView(), R.id.ownerComment).contains("今年的花期比往年早了一周"));
		assertEquals("小编阿明", text(noted.getWindow().getDecorView(), R.id.ownerName));
	}

	@Test
	public void bodyIsHtmlWithCssFileAndThemeForHtmlAndRawText() throws Exception {
		// An HTML article (2001) and a raw text article (2006) are both wrapped in a page that
		// links the model's CSS file and a theme class.
		String css = app().getZhiyueModel().getCssFileName();
		String html = page(openArticle("2001")).getLastLoadDataWithBaseURL().data;
		String raw = page(openArticle("2006")).getLastLoadDataWithBaseURL().data;
		for (String data : new String[] { html, raw }) {
			assertTrue(data.contains(css));
			assertTrue(data.contains("theme-"));
		}
		assertTrue(html.contains("随着气温回升"));
		assertTrue(raw.contains("夜间开放至晚上十点"));
	}

	@Test
	public void imagesAreFetchedToLocalFilesAndSwappedIn() throws Exception {
		ArticleActivity a = openArticle("2007");
		String html = page(a).getLastLoadDataWithBaseURL().data;
		Matcher m = Pattern.compile("changeImageSrc\\('([0-9a-f]+)','file://([^']+)'\\)").matcher(loadPageImages(a));
		assertTrue(m.find());
		assertTrue(new java.io.File(m.group(2)).length() > 0);
		assertTrue("the page has an image waiting for " + m.group(1), html.contains(m.group(1)));
	}

	@Test
	public void fontSizeDialogChangesTheSizeAndRemembersIt() throws Exception {
		ArticleActivity a = openArticle("2004");
		// The first header button opens the font dialog. Choosing large stores LARGE and runs the
		// font script for index 2.
		a.findViewById(R.id.btn_header_right_0).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_font_large).performClick();
		assertEquals(FontSizeMap.LARGE, UserSettings.getInstance(a).getArticleFontSize());
		assertEquals(FontSizeMap.getScript(2), page(a).getLastLoadedUrl());

		// A new screen preselects the stored size and reapplies the same script once the page has
		// finished loading.
		ArticleActivity again = openArticle("2004");
		again.findViewById(R.id.btn_header_right_0).performClick();
		assertTrue(ShadowDialog.getLatestDialog().findViewById(R.id.btn_font_large).isSelected());
		pageFinished(again);
		assertEquals(FontSizeMap.getScript(2), page(again).getLastLoadedUrl());
	}

	@Test
	public void likeThenLikeAgainResetsWhenAVendorIsBound() throws Exception {
		// Binds vendor 11 on the server for this app's device id, so liking is allowed. The 302
		// answer makes call return an empty string, which is ignored.
		call("/bind?vendor=11&appId=1001&deviceId=" + app().getDeviceId_2(), null);
		ArticleActivity a = openArticle("2002");
		TextView likes = a.findViewById(R.id.like_num);
		// Liking toggles. The first tap raises the count to 1 on screen and on the server, and the
		// second takes it back to 0, shown as an empty count.
		a.findViewById(R.id.btn_footer_1).performClick();
		waitFor(() -> "1".equals(likes.getText().toString()));
		assertTrue(articleJson("2002").contains("\"likes\":1"));
		a.findViewById(R.id.btn_footer_1).performClick();
		waitFor(() -> likes.getText().length() == 0);
		assertTrue(articleJson("2002").contains("\"likes\":0"));
	}

	@Test
	public void likeWithoutBoundVendorGoesToSnsBinding() throws Exception {
		ArticleActivity a = openArticle("2004");
		// With no bound vendor, liking opens the SNS binding screen and shows a toast. The start
		// can follow a server round trip, hence the wait.
		a.findViewById(R.id.btn_footer_1).performClick();
		waitFor(() -> shadowOf(a).peekNextStartedActivity() != null);
		assertEquals(SettingSNSConnectionActivity.class.getName(),
				shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		assertEquals("必须先绑定微博才能喜欢", ShadowToast.getTextOfLatestToast());
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE) // MediaStore decodes the saved image
	public void imageLinkOpensTheViewerWhichPagesZoomsSavesAndShares() throws Exception {
		ArticleActivity a = openArticle("2007");
		loadPageImages(a);
		// the link of the article's last image
		Matcher link = Pattern.compile("href='([^']*/viewImg/(\\d+))'").matcher(page(a).getLastLoadDataWithBaseURL().data);
		// Links end in a zero-based index, so the last link gives the count. For example, links up
		// to viewImg/4 mean a total of 5.
		String last = null;
		int total = 0;
		while (link.find()) {
			last = link.group(1);
			total = Integer.parseInt(link.group(2)) + 1;
		}
		WebView web = a.findViewById(R.id.article_content_field);
		// The client claims the viewImg link by returning true, and it opens the viewer instead of
		// navigating.
		assertTrue(page(a).getWebViewClient().shouldOverrideUrlLoading(web, last));
		Intent intent = shadowOf(a).getNextStartedActivity();
		assertEquals(ImgViewerActivity.class.getName(), intent.getComponent().getClassName());

		ImgViewerActivity v = Robolectric.buildActivity(ImgViewerActivity.class, intent).setup().get();
		TextView current = v.findViewById(R.id.num_current);
		// The viewer opens on the tapped image, which is the last one, so current equals total.
		// The next button then has nowhere to go and only shows a toast.
		assertEquals("" + total, current.getText().toString());
		assertEquals("" + total, text(v.getWindow().getDecorView(), R.id.num_total));
		v.findViewById(R.id.btn_footer_2).performClick();
		assertEquals("没有更多图片了", ShadowToast.getTextOfLatestToast());
		// Steps back from total - 1 down to 1, checking the counter each time. One more step at 1
		// shows the same toast.
		for (int i = total - 1; i >= 1; i--) {
			v.findViewById(R.id.btn_footer_1).performClick();
			assertEquals("" + i, current.getText().toString());
		}
		// Clears the earlier toast so the assertion below can only pass on a new one.
		ShadowToast.reset();
		v.findViewById(R.id.btn_footer_1).performClick();
		assertEquals("没有更多图片了", ShadowToast.getTextOfLatestToast());

		TouchImageView image = v.findViewById(R.id.pager_body).findViewWithTag("1").findViewById(R.id.img);
		// Zooming in by 2 shows the text_mode view, and zooming back by 0.5 hides it again.
		image.zoomBy(2f, 0, 0);
		assertEquals(View.VISIBLE, v.findViewById(R.id.text_mode).getVisibility());
		image.zoomBy(0.5f, 0, 0);
		assertEquals(View.INVISIBLE, v.findViewById(R.id.text_mode).getVisibility());

		// The header button toggles a mode that shows text_mode and hides footer 2. A second tap
		// brings footer 2 back.
		v.findViewById(R.id.btn_header_right_0).performClick();
		assertEquals(View.VISIBLE, v.findViewById(R.id.text_mode).getVisibility());
		assertEquals(View.INVISIBLE, v.findViewById(R.id.btn_footer_2).getVisibility());
		v.findViewById(R.id.btn_header_right_0).performClick();
		assertEquals(View.VISIBLE, v.findViewById(R.id.btn_footer_2).getVisibility());

		// Saving needs mounted external storage. Sharing from the viewer opens a dialog.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		v.findViewById(R.id.btn_footer_0).performClick();
		assertEquals("保存成功", ShadowToast.getTextOfLatestToast());
		v.findViewById(R.id.btn_footer_3).performClick();
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void htmlPageImageLinkOpensTheViewerOnThatImageAndShareAttachesThePicture() throws Exception {
		ArticleActivity a = openArticle("2001");
		loadPageImages(a);
		ShadowWebView.LoadDataWithBaseURL data = page(a).getLastLoadDataWithBaseURL();
		// The second viewImg link, resolved against the page's base URL, opens the viewer at
		// offset 1 of its URL list. That entry ends with the image key img-2001a.
		Matcher link = Pattern.compile("href=.(viewImg/\\d+)").matcher(data.data);
		assertTrue(link.find() && link.find());
		WebView web = a.findViewById(R.id.article_content_field);
		String url = new URL(new URL(data.baseUrl), link.group(1)).toString();
		assertTrue(page(a).getWebViewClient().shouldOverrideUrlLoading(web, url));
		Intent intent = shadowOf(a).getNextStartedActivity();
		assertEquals(ImgViewerActivity.class.getName(), intent.getComponent().getClassName());
		int offset = ImgViewerActivityFactory.getInputImageOffset(intent);
		assertEquals(1, offset);
		assertTrue(ImgViewerActivityFactory.getInputImageUrls(intent).get(offset).endsWith("/img/img-2001a"));

		// Registers an image/jpeg send handler so the share dialog can use it. Item 4 then yields
		// a chooser whose inner intent streams a non-empty local copy of the picture.
		ResolveInfo info = new ResolveInfo();
		info.activityInfo = new android.content.pm.ActivityInfo();
		info.activityInfo.packageName = "gallery";
		info.activityInfo.name = "gallery.Share";
		shadowOf(a.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType("image/jpeg"), info);
		a.findViewById(R.id.btn_footer_2).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(4);
		Intent send = shadowOf(a).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		Uri picture = send.getParcelableExtra(Intent.EXTRA_STREAM);
		assertTrue(new java.io.File(picture.getPath()).length() > 0);
	}

	@Test
	public void originalLinkOpensTheBrowserWithWorkingFooterAndHeader() throws Exception {
		ArticleActivity a = openArticle("2004");
		a.findViewById(R.id.article_link_btn).performClick();
		Intent intent = shadowOf(a).getNextStartedActivity();
		assertEquals(InternalBrowser.class.getName(), intent.getComponent().getClassName());

		InternalBrowser b = Robolectric.buildActivity(InternalBrowser.class, intent).setup().get();
		ShadowWebView web = shadowOf((WebView) b.findViewById(R.id.inter_web));
		// The browser loads the article's original link, /a/2004 on the server, and shows its
		// footer.
		assertEquals(server.getBaseUrl() + "/a/2004", web.getLastLoadedUrl());
		assertEquals(View.VISIBLE, b.findViewById(R.id.footer).getVisibility());
		// Two history entries let back and forward act. Between them, footer buttons 0 to 2 must
		// cause one reload, one back and one forward.
		web.pushEntryToHistory(server.getBaseUrl() + "/a/2004");
		web.pushEntryToHistory(server.getBaseUrl() + "/a/2001");
		b.findViewById(R.id.btn_footer_0).performClick();
		b.findViewById(R.id.btn_footer_1).performClick();
		b.findViewById(R.id.btn_footer_2).performClick();
		assertEquals(1, web.getReloadInvocations());
		assertEquals(1, web.getGoBackInvocations());
		assertEquals(1, web.getGoForwardInvocations());
		// Footer 3 hands the current page, the last pushed entry, to an outside ACTION_VIEW. The
		// left header button closes the browser.
		b.findViewById(R.id.btn_footer_3).performClick();
		Intent open = shadowOf(b).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, open.getAction());
		assertEquals(server.getBaseUrl() + "/a/2001", open.getDataString());
		b.findViewById(R.id.btn_header_left).performClick();
		assertTrue(b.isFinishing());
	}

	@Test
	public void videoPlaceholderStartsThePlayerOrTellsThereIsNone() throws Exception {
		ArticleActivity a = openArticle("2003");
		// The page calls video_play.start with the video URL. The test invokes that JavaScript
		// interface method by reflection, as the page would.
		Matcher m = Pattern.compile("video_play\\.start\\('([^']+)'\\)").matcher(page(a).getLastLoadDataWithBaseURL().data);
		assertTrue(m.find());
		String url = m.group(1);
		Object player = page(a).getJavascriptInterface("video_play");
		java.lang.reflect.Method start = player.getClass().getMethod("start", String.class);
		// setAccessible lets the reflective call through even when the interface class is not
		// public.
		start.setAccessible(true);
		start.invoke(player, url);
		assertEquals("找不到视频播放器", ShadowToast.getTextOfLatestToast());

		Intent play = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.parse(url), "video/*");
		ResolveInfo info = new ResolveInfo();
		info.activityInfo = new android.content.pm.ActivityInfo();
		info.activityInfo.packageName = "player";
		info.activityInfo.name = "player.Play";
		shadowOf(a.getPackageManager()).addResolveInfoForIntent(play, info);
		start.invoke(player, url);
		Intent started = shadowOf(a).getNextStartedActivity();
		assertNotNull(started);
		assertEquals(url, started.getDataString());
		assertEquals("video/*", started.getType());
	}
}
