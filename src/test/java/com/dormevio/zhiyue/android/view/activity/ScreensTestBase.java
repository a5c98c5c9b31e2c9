/*
 * Gives each screen test a fresh ContentServer on a free port, published through "zhiyue.server"
 * before the test body runs, and stops it afterwards. Before each test it also clears static
 * singletons so they are rebuilt for the current application. settle, host, rows, row and text are
 * the waits and lookups that subclasses share.
 */
package com.dormevio.zhiyue.android.view.activity;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.dormevio.stub.ContentServer;
import com.dormevio.zhiyue.android.ZhiyueApplication;
import com.dormevio.zhiyue.android.service.NetworkReceiver;
import com.dormevio.zhiyue.android.utils.UserSettings;
import com.dormevio.zhiyue.android.view.activity.community.ShareAction;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/**
 * Runs each screen test against its own content server stand-in, with the waits and lookups the
 * screen tests share.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ScreensTestBase {
	protected ContentServer server;
	protected ZhiyueApplication app;

	@Before
	public void startServer() throws Exception {
		server = new ContentServer(0);
		server.start();
		System.setProperty("zhiyue.server", server.getBaseUrl());
		// Singletons of earlier tests hold an earlier application.
		ReflectionHelpers.setStaticField(UserSettings.class, "instance", null);
		ReflectionHelpers.setStaticField(NetworkReceiver.class, "receiver", null);
		ReflectionHelpers.setStaticField(ShareAction.class, "shareAppInfos", null);
		// The current test's application, used by subclasses to reach settings and the model.
		app = (ZhiyueApplication) RuntimeEnvironment.getApplication();
	}

	@After
	public void stopServer() {
		server.stop();
	}

	/** Waits for the queued AsyncTasks and runs what they post to the main thread. */
	static void settle() throws InterruptedException {
		// Repeated four times so that work queued by what the looper ran in one round also
		// finishes, up to four rounds deep.
		for (int i = 0; i < 4; i++) {
			CountDownLatch done = new CountDownLatch(1);
			// SERIAL_EXECUTOR runs tasks one at a time in order, so the countdown runs only after
			// every task queued before it; the wait fails the test after 20 s.
			AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
			assertTrue(done.await(20, TimeUnit.SECONDS));
			// Runs what the finished tasks posted to the main thread.
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/** An activity to start screens from, as the app's own screens do. */
	static Activity host() {
		// A plain Activity, built and set up, whose started intents can be read from its shadow.
		return Robolectric.buildActivity(Activity.class).setup().get();
	}

	/** The rows of a list without its "more" footer. */
	static int rows(ListView list) {
		// For example, 10 rows plus a "more" footer give an adapter count of 11, so this returns
		// 10.
		return list.getAdapter().getCount() - list.getFooterViewsCount();
	}

	static View row(ListView list, int position) {
		// A null convertView makes the adapter build a new view, which reflects the current data
		// but is not the view on screen.
		return list.getAdapter().getView(position, null, list);
	}

	static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}
}
