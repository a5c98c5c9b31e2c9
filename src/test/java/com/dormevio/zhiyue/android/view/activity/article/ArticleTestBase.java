/*
 * Shared setup for the article and comment tests. A new content server is started before each
 * test, and the app is pointed at it through the zhiyue.server system property, which is cleared
 * afterwards. Articles are opened the way a card tap opens them. The column's clips are loaded to
 * find the article's atom, ArticleActivityFactory builds the intent from it, and ArticleActivity
 * is built from that intent. call and the helpers built on it talk to the server directly, either
 * to plant another reader's comments or to read article state for this app's device id.
 */
package com.dormevio.zhiyue.android.view.activity.article;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.dormevio.stub.ContentServer;
import com.dormevio.zhiyue.android.ZhiyueApplication;
import com.dormevio.zhiyue.android.model.manager.ClipManager;
import com.dormevio.zhiyue.android.model.meta.card.CardMetaAtom;
import com.dormevio.zhiyue.android.view.activity.factory.ArticleActivityFactory;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the content server stand-in for the article and comment screen tests and opens
 * articles the way a tap on a card does.
 */
public abstract class ArticleTestBase {

	/**
	 * Static so the static helpers can reach it. startServer replaces it before every test.
	 */
	static ContentServer server;

	/** A fresh server per test: the app's device id is the same in every test. */
	@Before
	public void startServer() throws Exception {
		server = new ContentServer(0);
		server.start();
		// The property takes the address the started server reports, so the app reaches whatever
		// port it got.
		System.setProperty("zhiyue.server", server.getBaseUrl());
	}

	@After
	public void stopServer() {
		server.stop();
		System.clearProperty("zhiyue.server");
	}

	static ZhiyueApplication app() {
		return (ZhiyueApplication) RuntimeEnvironment.getApplication();
	}

	/** Runs the main looper (clock included) until done holds, for up to 10 s. */
	static void waitFor(BooleanSupplier done) throws InterruptedException {
		// Each round moves the main looper clock on by 50 ms and also sleeps 50 ms of real time.
		// This lets both delayed posted work and background threads progress, and 200 rounds make
		// the 10 s limit.
		for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			Thread.sleep(50);
		}
		// One more idle runs anything posted after the last check, and then the condition decides.
		shadowOf(Looper.getMainLooper()).idle();
		if (!done.getAsBoolean())
			throw new AssertionError("timed out");
	}

	/** The atom of an article of column 101 ("要闻"), paging through the column as needed. */
	static CardMetaAtom atom(String articleId) throws Exception {
		ClipManager clips = app().getZhiyueModel().getClipManager();
		// Loads the first page of column 101, then up to three more pages until the article turns
		// up. If it is still missing, the result is null.
		clips.getNew("101");
		for (int i = 0; i < 3 && clips.getData("101").getAtom(articleId) == null; i++)
			clips.getMore("101");
		return clips.getData("101").getAtom(articleId);
	}

	/** The intent ArticleActivityFactory sends for the article, as BaseMainActivity.gotoArticle does. */
	static Intent articleIntent(String articleId) throws Exception {
		// A plain activity acts as the sender so that its shadow can capture the started intent.
		Activity from = Robolectric.buildActivity(Activity.class).setup().get();
		CardMetaAtom atom = atom(articleId);
		ArticleActivityFactory.start(from, atom.getArticleTitle(), atom, true, true);
		return shadowOf(from).getNextStartedActivity();
	}

	static ArticleActivity openArticle(String articleId) throws Exception {
		return Robolectric.buildActivity(ArticleActivity.class, articleIntent(articleId)).setup().get();
	}

	/** Calls the stand-in like a client would: GET when form is null, else a form POST. */
	static String call(String path, String form) {
		try {
			HttpURLConnection c = (HttpURLConnection) new URL(server.getBaseUrl() + path).openConnection();
			// Redirects are not followed, so a 302 reaches the code check below as a non-200
			// answer.
			c.setInstanceFollowRedirects(false);
			if (form != null) {
				c.setDoOutput(true);
				try (OutputStream out = c.getOutputStream()) {
					out.write(form.getBytes(StandardCharsets.UTF_8));
				}
			}
			// Any non-200 answer, a redirect included, returns an empty string instead of failing.
			if (c.getResponseCode() != 200)
				return "";
			try (InputStream in = c.getInputStream()) {
				return new String(in.readAllBytes(), StandardCharsets.UTF_8);
			}
		} catch (java.io.IOException e) {
			// Rethrown unchecked so that callers need not declare IOException. articleJson is
			// called inside waitFor lambdas, and a BooleanSupplier cannot throw checked
			// exceptions.
			throw new java.io.UncheckedIOException(e);
		}
	}

	/** Another reader's comment on an article, posted straight to the server. */
	static void commentByOther(String articleId, String text) throws Exception {
		// The fixed device id marks the comment as coming from another reader. The text is
		// URL-encoded for the form body.
		call("/api/comment", "appId=1001&deviceId=other-reader&share=0&articleId=" + articleId + "&text="
				+ URLEncoder.encode(text, "UTF-8"));
	}

	static String articleJson(String articleId) {
		// Read with the app's own device id, so the JSON reflects this app's views and likes.
		return call("/api/article?appId=1001&deviceId=" + app().getDeviceId_2() + "&articleId=" + articleId, null);
	}
}
