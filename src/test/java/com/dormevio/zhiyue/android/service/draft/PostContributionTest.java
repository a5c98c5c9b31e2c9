/*
 * Exercises posting end to end. A PostNewV3Activity with text, and optionally a picked and rotated
 * picture, is sent by tapping the header button. The tap finishes the screen and starts
 * DraftUploadService, which the tests build from the recorded intent and run by hand. Outcomes are
 * read by polling the single upload notification until its icon shows the expected state, and by
 * querying the server's contribution list. With no server listening, the draft is stored as failed
 * and listed in DraftActivity. It survives a new DraftManager, and retry sends it once a server
 * listens again.
 */
package com.dormevio.zhiyue.android.service.draft;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.dormevio.stub.ContentServer;
import com.dormevio.zhiyue.android.R;
import com.dormevio.zhiyue.android.ZhiyueApplication;
import com.dormevio.zhiyue.android.model.meta.draft.Draft;
import com.dormevio.zhiyue.android.model.meta.draft.DraftType;
import com.dormevio.zhiyue.android.model.meta.draft.PostDraft;
import com.dormevio.zhiyue.android.model.meta.draft.UploadStat;
import com.dormevio.zhiyue.android.view.activity.DraftActivity;
import com.dormevio.zhiyue.android.view.activity.PostNewV3Activity;
import com.dormevio.zhiyue.android.view.activity.SplashActivity;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;

/**
 * Posting a contribution from the post screen through DraftUploadService against the content
 * server stand-in, and the draft box for a post that failed.
 */
@RunWith(RobolectricTestRunner.class)
public class PostContributionTest {
	/**
	 * Stays null until startServer runs; some tests instead point the app at a port where nothing
	 * listens.
	 */
	private ContentServer server;
	private ZhiyueApplication app;
	private NotificationManager notifications;

	@Before
	public void setUp() throws Exception {
		app = (ZhiyueApplication) RuntimeEnvironment.getApplication();
		notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	@After
	public void tearDown() {
		// The null check covers tests that never start a server.
		if (server != null) {
			server.stop();
		}
	}

	/**
	 * Port 0 picks any free port. A fixed port lets a test bring a server up at the address a
	 * failed post already used.
	 */
	private void startServer(int port) throws Exception {
		server = new ContentServer(port);
		server.start();
		System.setProperty("zhiyue.server", server.getBaseUrl());
	}

	@Test
	public void textPostReachesServerAndEndsWithSuccessNotification() throws Exception {
		startServer(0);
		post(postScreen("今天天气不错"));

		Notification done = awaitUploadNotification(R.drawable.post_success);
		assertTrue(title(done).contains(app.getString(R.string.notification_uploadsuccess_post)));
		// A post without a picture carries an empty image id.
		assertEquals("", contrib("今天天气不错").get("imageId").asText());
	}

	@Test
	public void pictureIsUploadedFirstAndItsIdSentWithTheText() throws Exception {
		startServer(0);
		PostNewV3Activity activity = postScreen("带图的帖子");
		File picture = File.createTempFile("picked", ".png");
		// The picture's bytes are fetched from the server's image endpoint, so the uploaded copy
		// can later be compared byte for byte.
		Files.write(picture.toPath(), get("/img/picked?size=64x48"));
		activity.findViewById(R.id.btn_gallery).performClick();
		// The gallery button starts a pick-for-result. Feeding back the temp file's URI makes the
		// preview visible.
		ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
		shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
		assertEquals(View.VISIBLE, activity.findViewById(R.id.post_image).getVisibility());
		activity.findViewById(R.id.btn_rotate).performClick();
		// One tap on rotate turns the preview by 90 degrees.
		assertEquals(90f, activity.findViewById(R.id.post_image).getRotation(), 0f);
		post(activity);

		awaitUploadNotification(R.drawable.post_success);
		String imageId = contrib("带图的帖子").get("imageId").asText();
		// The picture is uploaded before the text, and the contribution carries the returned id,
		// which starts with "up". Fetching that id must give back exactly the bytes that were
		// picked.
		assertTrue(imageId, imageId.startsWith("up"));
		assertArrayEquals(Files.readAllBytes(picture.toPath()), get("/img/" + imageId));
	}

	@Test
	public void failedPostIsListedInDraftBoxAndRetrySendsItOnceServerIsBack() throws Exception {
		// The probed port is closed again before use, so the post finds nothing listening and
		// fails.
		int port = freePort();
		System.setProperty("zhiyue.server", "http://127.0.0.1:" + port);
		post(postScreen("服务器不在时写的"));

		Notification failed = awaitUploadNotification(R.drawable.attitude_falseinfo_icon);
		assertTrue(text(failed), text(failed).contains(" 1 条上传失败"));
		// Tapping it opens the draft box through the splash and the main screen.
		Intent tap = shadowOf(failed.contentIntent).getSavedIntent();
		Robolectric.buildActivity(SplashActivity.class, tap).setup();
		Intent main = awaitStartedActivity(app.getMainActivity());
		Robolectric.buildActivity(app.getMainActivity().asSubclass(Activity.class), main).setup();
		Intent open = awaitStartedActivity(DraftActivity.class);

		// The draft box must list exactly the one failed draft, with its text, the failed state
		// label and a non-empty reason.
		DraftActivity box = Robolectric.buildActivity(DraftActivity.class, open).setup().get();
		ListView list = (ListView) box.findViewById(R.id.draft_list);
		assertEquals(1, list.getAdapter().getCount());
		View row = list.getAdapter().getView(0, null, list);
		assertEquals("服务器不在时写的", ((TextView) row.findViewById(R.id.draft_text)).getText().toString());
		assertEquals(app.getString(R.string.draft_failed), ((TextView) row.findViewById(R.id.draft_state)).getText().toString());
		assertTrue(((TextView) row.findViewById(R.id.draft_reason)).getText().length() > 0);

		// The server comes back on the same port the failed draft was aimed at.
		startServer(port);
		post(postScreen("服务器回来后写的"));
		Notification other = awaitUploadNotification(R.drawable.post_success);
		// The new post succeeds while the old draft is still failed, and the notification reports
		// both counts.
		assertTrue(text(other), text(other).contains(" 1 条上传成功，仍有 1 条上传失败"));
		// Without this, the success notification would still be showing and the next wait would
		// match it at once.
		notifications.cancelAll();

		// The row's retry button starts the upload service again, which is then run by hand like a
		// fresh post.
		row.findViewById(R.id.btn_retry).performClick();
		runUploadService();
		Notification done = awaitUploadNotification(R.drawable.post_success);
		assertTrue(text(done), text(done).contains(" 1 条上传成功") && !text(done).contains("失败"));
		// contrib fails if the retried text is missing from the server or was sent twice.
		contrib("服务器不在时写的");
		// Idling lets the list refresh, after which the sent draft must have left the box.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0, list.getAdapter().getCount());
	}

	@Test
	public void failedDraftSurvivesARestart() throws Exception {
		System.setProperty("zhiyue.server", "http://127.0.0.1:" + freePort());
		post(postScreen("重启后还在"));
		awaitUploadNotification(R.drawable.attitude_falseinfo_icon);

		// A new DraftManager over the app's model reads only what was stored, as a restarted app
		// would.
		List<Draft> drafts = new DraftManager(app.getZhiyueModel()).getDrafts();
		assertEquals(1, drafts.size());
		assertEquals("重启后还在", drafts.get(0).viewPostText());
		assertEquals(UploadStat.UPLOAD_FAILED, drafts.get(0).getStat());
		assertNotNull(drafts.get(0).getReason());
	}

	@Test
	public void draftStoredWhileUploadingCountsAsFailedAfterARestart() {
		PostDraft draft = new PostDraft("没发完", null, 0, "");
		draft.setStat(UploadStat.UPLOADING);
		// The draft is stored while its state is UPLOADING; on reading, getFailed must count it as
		// one failure.
		app.getZhiyueModel().storeDraft(new ArrayList<Draft>(Arrays.asList(draft)), DraftType.POST);
		assertEquals(1, new DraftManager(app.getZhiyueModel()).getFailed());
	}

	@Test
	public void serviceStaysUntilTheUploadEnds() throws Exception {
		// The socket is bound but never read from or answered, so the upload stays in progress
		// until it is closed.
		ServerSocket silent = new ServerSocket(0);
		System.setProperty("zhiyue.server", "http://127.0.0.1:" + silent.getLocalPort());
		DraftUploadService service = post(postScreen("慢慢发")).get();
		// While the uploading icon shows, and 300 ms later, the service must not have stopped
		// itself.
		awaitUploadNotification(R.drawable.upload_gif3);
		Thread.sleep(300);
		assertFalse(shadowOf(service).isStoppedBySelf());
		// Closing the socket makes the upload fail. The service must then stop itself within 100
		// checks of 50 ms, about five seconds.
		silent.close();
		awaitUploadNotification(R.drawable.attitude_falseinfo_icon);
		for (int i = 0; i < 100 && !shadowOf(service).isStoppedBySelf(); i++) {
			Thread.sleep(50);
		}
		assertTrue(shadowOf(service).isStoppedBySelf());
	}

	@Test
	public void postStartedJustBeforeTheServiceStopsIsStillSent() throws Exception {
		startServer(0);
		// The send tap records the start. Here the service gets one start command and is destroyed
		// right away, yet the draft must still reach the server exactly once.
		postScreen("停止前发的").findViewById(R.id.btn_header_right_text).performClick();
		DraftUploadService service = Robolectric.buildService(DraftUploadService.class).create().get();
		service.onStartCommand(uploadIntent(), 0, 1);
		service.onDestroy();
		awaitUploadNotification(R.drawable.post_success);
		contrib("停止前发的");
	}

	private PostNewV3Activity postScreen(String text) {
		PostNewV3Activity activity = Robolectric.buildActivity(PostNewV3Activity.class).setup().get();
		((EditText) activity.findViewById(R.id.post_text)).setText(text);
		return activity;
	}

	/** Taps send, then runs the service the screen started. */
	private ServiceController<DraftUploadService> post(PostNewV3Activity activity) {
		activity.findViewById(R.id.btn_header_right_text).performClick();
		// The send tap must finish the post screen.
		assertTrue(activity.isFinishing());
		return runUploadService();
	}

	private ServiceController<DraftUploadService> runUploadService() {
		// Runs the first start, with start id 1 and no flags, on a new service instance.
		return Robolectric.buildService(DraftUploadService.class, uploadIntent()).create().startCommand(0, 1);
	}

	private Intent uploadIntent() {
		// The app's start may also have started or bound the push service; skip to the upload service.
		Intent started;
		do {
			started = shadowOf(app).getNextStartedService();
			// Running out of started intents fails here rather than returning null.
			assertNotNull("DraftUploadService was not started", started);
		} while (started.getComponent() == null || !DraftUploadService.class.getName().equals(started.getComponent().getClassName()));
		return started;
	}

	/** Waits until the upload notification shows the given state's icon. */
	private Notification awaitUploadNotification(int icon) throws InterruptedException {
		// Polls for up to 20 seconds, in 50 ms steps, for the notification with tag "10001" and id
		// 10001. Earlier states with other icons are passed over, so only the awaited state ends
		// the wait.
		long end = System.currentTimeMillis() + 20000;
		while (System.currentTimeMillis() < end) {
			Notification n = shadowOf(notifications).getNotification("10001", 10001);
			if (n != null && n.icon == icon) {
				return n;
			}
			Thread.sleep(50);
		}
		throw new AssertionError("no upload notification with icon " + icon);
	}

	/** The next activity of this class started, idling the main looper while waiting. */
	private Intent awaitStartedActivity(Class<?> activity) throws InterruptedException {
		long end = System.currentTimeMillis() + 20000;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			Intent i = shadowOf(app).getNextStartedActivity();
			// Unlike the push test's helper, a class is required here. Starts of other classes are
			// dropped without sleeping.
			if (i != null && i.getComponent().getClassName().equals(activity.getName())) {
				return i;
			}
			if (i == null) {
				Thread.sleep(50);
			}
		}
		throw new AssertionError(activity.getSimpleName() + " was not started");
	}

	private static String title(Notification n) {
		// String.valueOf makes a missing title the text "null" instead of throwing.
		return String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE));
	}

	private static String text(Notification n) {
		return String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT));
	}

	/** The one contribution on the server with this text. */
	private JsonNode contrib(String text) throws Exception {
		// Lists up to 100 contributions of all types for this app and device.
		String query = "/api/contribs?type=ALL&size=100&appId=" + app.getAppId() + "&deviceId=" + app.getDeviceId_2();
		JsonNode found = null;
		for (JsonNode item : new ObjectMapper().readTree(get(query)).get("items")) {
			if (text.equals(item.get("text").asText())) {
				// A second item with the same text fails, which catches a draft sent more than
				// once.
				assertEquals("sent more than once: " + text, null, found);
				found = item;
			}
		}
		assertNotNull("not on the server: " + text, found);
		return found;
	}

	private byte[] get(String path) throws Exception {
		// Reads from the current server's base URL. There is no status check, so an HTTP error
		// status throws from getInputStream.
		HttpURLConnection c = (HttpURLConnection) new URL(server.getBaseUrl() + path).openConnection();
		try (InputStream in = c.getInputStream()) {
			return in.readAllBytes();
		}
	}

	private static int freePort() throws Exception {
		// Binds port 0 to learn a free port and closes the socket on return. Nothing listens there
		// afterwards unless a test starts a server on it.
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}
}
