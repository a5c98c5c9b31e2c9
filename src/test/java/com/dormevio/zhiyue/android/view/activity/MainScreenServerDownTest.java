/*
 * Launches the main screen while nothing serves content at the configured address, and checks that
 * it reports the failure instead of closing. The class setup starts a ContentServer on port 0 so
 * the system picks a free port, stops it, and puts its base URL in the "zhiyue.server" property.
 * This happens before any test launches the app. failureShown scans every toast the application
 * has shown for the failure message.
 */
package com.dormevio.zhiyue.android.view.activity;

import static com.dormevio.zhiyue.android.AppStart.launchMain;
import static com.dormevio.zhiyue.android.AppStart.waitUntil;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.view.ViewPager;
import android.widget.Toast;

import com.dormevio.stub.ContentServer;
import com.dormevio.zhiyue.android.R;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/**
 * The app started while its content server is down.
 */
@RunWith(RobolectricTestRunner.class)
public class MainScreenServerDownTest {

	@BeforeClass
	public static void pointAtAStoppedServer() throws Exception {
		// Starting and then stopping the server leaves a real address with no server behind it.
		ContentServer server = new ContentServer(0);
		server.start();
		server.stop();
		System.setProperty("zhiyue.server", server.getBaseUrl());
	}

	@Test
	public void theMainPageShowsTheFailureMessage() throws Exception {
		final BaseMainActivity main = launchMain();

		// Polls failureShown for up to 15000 ms.
		assertTrue(waitUntil(() -> failureShown(), 15000));
		assertFalse(main.isFinishing());
		// No adapter on the pager means no cards were built from the failed load.
		assertNull(((ViewPager) main.findViewById(R.id.main_pic)).getAdapter());
	}

	static boolean failureShown() {
		// Checks every toast shown, not only the latest, so a later toast cannot hide the failure
		// message.
		for (Toast toast : shadowOf(RuntimeEnvironment.getApplication()).getShownToasts()) {
			// The toast text is read from the shadow's "text" field by reflection.
			String text = ReflectionHelpers.getField(shadowOf(toast), "text");
			if (text != null && text.startsWith("获取数据失败")) {
				return true;
			}
		}
		return false;
	}
}
