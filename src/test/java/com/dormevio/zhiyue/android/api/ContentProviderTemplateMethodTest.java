/*
 * Each test starts a fresh server, points a new ZhiyueApi at it through a system property, and
 * clears that property in tearDown. The tests change the server state with a like between queries
 * and then stop the server, showing what each ExcuteType returns. LOCAL_FIRST serves a stored copy
 * when one exists, REMOTE asks the server and stores the answer, and REMOTE_FIRST falls back to
 * the stored copy when the server is down.
 */
package com.dormevio.zhiyue.android.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import android.app.Application;

import com.dormevio.stub.ContentServer;
import com.dormevio.zhiyue.android.api.io.net.ZhiyueUrl;
import com.dormevio.zhiyue.android.api.model.meta.VoUserFeeds;
import com.dormevio.zhiyue.android.api.provider.ContentProviderTemplateMethod.ExcuteType;
import com.dormevio.zhiyue.android.system.SystemManagers;

import org.apache.http.HttpException;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The ExcuteType rules, seen through ZhiyueApi's stored user feed, with the stand-in server
 * running and then stopped.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ContentProviderTemplateMethodTest {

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

	/** The like state this device sees on the feed's first article (2001). */
	static int firstLike(VoUserFeeds feeds) {
		// Checks that the first item is article 2001, so a change in feed order fails here instead
		// of reading another article's like.
		assertEquals("2001", feeds.getItems().get(0).getArticle().getId());
		return feeds.getItems().get(0).getArticle().getLike();
	}

	@Test
	public void localFirstServesTheStoredCopyAndRemoteAsksAndStores() throws Exception {
		assertEquals(0, firstLike(api.getUserFeeds(null, ExcuteType.REMOTE)));
		// The like changes only the server's copy. The stored feed still shows 0 until a REMOTE
		// query refreshes it, as the next two asserts show.
		api.likeArticle("2001", false);

		assertEquals(0, firstLike(api.getUserFeeds(null, ExcuteType.LOCAL_FIRST)));
		assertEquals(1, firstLike(api.getUserFeeds(null, ExcuteType.REMOTE)));

		server.stop();
		// With the server stopped, both LOCAL_FIRST and REMOTE_FIRST return the copy that REMOTE
		// stored, including the like.
		assertEquals(1, firstLike(api.getUserFeeds(null, ExcuteType.LOCAL_FIRST)));
		assertEquals(1, firstLike(api.getUserFeeds(null, ExcuteType.REMOTE_FIRST)));
		try {
			api.getUserFeeds(null, ExcuteType.REMOTE);
			fail("REMOTE must fail with the server stopped");
		} catch (HttpException expected) {
		}
	}

	@Test
	public void localFirstWithoutACopyAsksTheServerAndStores() throws Exception {
		// No clips are stored yet, so this call asks the server. After the stop, the same call
		// succeeds from what it stored.
		assertEquals(4, api.getAppClips(ExcuteType.LOCAL_FIRST).size());

		server.stop();
		assertEquals(4, api.getAppClips(ExcuteType.LOCAL_FIRST).size());
	}

	@Test(expected = HttpException.class)
	public void localFirstWithNoCopyFailsWithTheServerStopped() throws Exception {
		server.stop();
		api.getAppClips(ExcuteType.LOCAL_FIRST);
	}
}
