/*
 * Each test starts its own server and stops it afterwards, so tests share no server state such as
 * likes or comments. The assertions rely on the server's fixed sample data: app 1001, clip 101
 * with seven articles paged as five then two, clip 102, and the comments on article 2001.
 */
package com.dormevio.zhiyue.android.api;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.dormevio.stub.ContentServer;
import com.dormevio.zhiyue.android.api.io.net.ZhiyueUrl;
import com.dormevio.zhiyue.android.api.model.meta.ActionMessage;
import com.dormevio.zhiyue.android.api.model.meta.AppStartup;
import com.dormevio.zhiyue.android.api.model.meta.ClipItemPage;
import com.dormevio.zhiyue.android.api.model.meta.CommentBvo;
import com.dormevio.zhiyue.android.api.model.meta.VoArticleDetail;
import com.dormevio.zhiyue.android.model.meta.article.ArticleComment;
import com.dormevio.zhiyue.android.system.SystemManagers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * ZhiyueApi against the content server stand-in started for each test.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ZhiyueApiTest {

	ContentServer server;
	ZhiyueApi api;

	@Before
	public void setUp() throws Exception {
		server = new ContentServer(0);
		server.start();
		System.setProperty(ZhiyueUrl.SERVER_PROPERTY, server.getBaseUrl());
		api = new ZhiyueApi("1001", "device-1", false, new SystemManagers(RuntimeEnvironment.getApplication()));
	}

	@After
	public void tearDown() {
		server.stop();
		System.clearProperty(ZhiyueUrl.SERVER_PROPERTY);
	}

	/**
	 * Collects a page's article ids in order, so a whole page can be compared in one assertion.
	 */
	static List<String> ids(ClipItemPage page) {
		List<String> ids = new ArrayList<String>();
		for (VoArticleDetail a : page.getArticles())
			ids.add(a.getId());
		return ids;
	}

	@Test
	public void startupFillsTheAskedPartsAndKeepsTheBuildParams() throws Exception {
		// The argument lists the wanted parts separated by semicolons; feed is not asked for, so
		// it comes back null.
		AppStartup startup = api.appStartup("build;columns;user");

		assertEquals(0, startup.getAuth());
		assertEquals("知阅示例", startup.getBuildParam().getName());
		assertEquals(4, startup.getColumns().size());
		assertEquals(2, startup.getUser().getVendors().size());
		assertNull(startup.getFeed());
		// buildParam() reads the copy the startup stored
		assertEquals(1001, api.buildParam().getId());
	}

	@Test
	public void aClipPageAndTheNextFollowTheCursor() throws Exception {
		ClipItemPage first = api.getClip("101", null, true);
		assertEquals(Arrays.asList("2001", "2002", "2003", "2004", "2005"), ids(first));
		assertEquals(3, first.getHeadlines().size());
		assertTrue(first.getArticles().get(0).getContent().contains("class=\"content\""));

		// The first page's next cursor fetches the remaining two articles, and "-1" marks that no
		// page follows.
		ClipItemPage next = api.getClip("101", first.getNext(), true);
		assertEquals(Arrays.asList("2006", "2007"), ids(next));
		assertEquals("-1", next.getNext());
	}

	@Test
	public void likeThenDislike() throws Exception {
		// After the like, the liked list holds only 2008, with like 1 and one like counted.
		assertEquals(0, api.likeArticle("2008", false).getCode());
		ClipItemPage liked = api.getUserLiked(null);
		assertEquals(Arrays.asList("2008"), ids(liked));
		assertEquals(1, liked.getArticles().get(0).getLike());
		assertEquals(1, liked.getArticles().get(0).getStat().getLikes());

		// After dislike, the liked list is empty, and article 2008, read again as the second item
		// of clip 102, shows like -1 rather than 0 and zero likes.
		assertEquals(0, api.dislikeArticle("2008").getCode());
		assertTrue(api.getUserLiked(null).getArticles().isEmpty());
		VoArticleDetail article = api.getClip("102", null, true).getArticles().get(1);
		assertEquals("2008", article.getId());
		assertEquals(-1, article.getLike());
		assertEquals(0, article.getStat().getLikes());
	}

	@Test
	public void aCommentComesBackFirst() throws Exception {
		// The new comment's id comes back as the reply's message. The comment is then first of
		// four, and asking from its id returns the three after it.
		ActionMessage posted = api.commentArticle("2001", "写得好", false);
		assertEquals(0, posted.getCode());

		List<CommentBvo> comments = api.getArticleComment("2001", null);
		assertEquals(4, comments.size());
		assertEquals(posted.getMessage(), comments.get(0).getId());
		assertEquals("写得好", comments.get(0).getText());
		assertEquals(3, api.getArticleComment("2001", comments.get(0).getId()).size());
	}

	@Test
	public void uploadedImageAndAudioComeBack() throws Exception {
		// Any bytes will do, since the round trip only compares them unchanged.
		byte[] bytes = "not really a picture".getBytes("UTF-8");
		File file = File.createTempFile("upload", ".bin");
		Files.write(file.toPath(), bytes);

		ActionMessage image = api.uploadImage(file.getPath(), 90);
		assertEquals(0, image.getCode());
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// The upload reply's message is the image id, which genImageUrl turns into a url with no
		// size for reading the stored bytes back.
		api.getStream(ZhiyueUrl.genImageUrl(image.getMessage(), null), out);
		assertArrayEquals(bytes, out.toByteArray());

		// getAudio returns a local File for the comment's id, and its content must match the
		// uploaded bytes.
		ArticleComment audio = api.uploadAudio(file.getPath(), "amr", "7", "2003");
		assertEquals(1, audio.getType());
		assertEquals(7, audio.getSecond());
		assertArrayEquals(bytes, Files.readAllBytes(api.getAudio(audio.getId()).toPath()));
	}
}
