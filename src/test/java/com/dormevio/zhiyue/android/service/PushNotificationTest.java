/*
 * Drives the push flow end to end under Robolectric against a local ContentServer, which each test
 * reaches through the zhiyue.server system property. switchNotifications flips the settings
 * preference, then waits for the background tasks it starts, so the package file and started
 * services are settled before any assertion. runAlarm creates PushService, fires its scheduled
 * alarm and polls until the run reschedules itself. Pushes queued with queuePush therefore become
 * notifications keyed by article id. The tap test follows a notification's saved intent through
 * SplashActivity and the main activity to the article screen.
 */
package com.dormevio.zhiyue.android.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.Preference;

import com.dormevio.stub.ContentServer;
import com.dormevio.zhiyue.android.R;
import com.dormevio.zhiyue.android.ZhiyueApplication;
import com.dormevio.zhiyue.android.utils.FileUtils;
import com.dormevio.zhiyue.android.view.activity.SettingActivity;
import com.dormevio.zhiyue.android.view.activity.SplashActivity;
import com.dormevio.zhiyue.android.view.activity.factory.SplashActivityFactory;

import java.io.File;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

/**
 * The push chain against the content server stand-in: the settings switch binds the app and
 * starts PushService, whose alarm polls for pushes and posts one notification per article; a tap
 * opens the article through the splash.
 */
@RunWith(RobolectricTestRunner.class)
public class PushNotificationTest {
	/** Articles in stubs/data/contentserver/content.json. */
	private static final String ARTICLE_1 = "2001", ARTICLE_2 = "2002";

	private ContentServer server;
	private ZhiyueApplication app;
	private NotificationManager notifications;
	private ShadowAlarmManager alarms;

	@Before
	public void setUp() throws Exception {
		// Port 0 lets the server pick a free port. The property is set here, before any test step,
		// so every request the app makes in the test goes to this server.
		server = new ContentServer(0);
		server.start();
		System.setProperty("zhiyue.server", server.getBaseUrl());
		app = (ZhiyueApplication) RuntimeEnvironment.getApplication();
		notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// The shadow lets tests peek at, fire and consume scheduled alarms instead of waiting for
		// real time.
		alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
		// The notification shows the installed app's icon, which Robolectric's package manager
		// only knows when told.
		shadowOf(app.getPackageManager()).setApplicationIcon(app.getPackageName(), app.getResources().getDrawable(R.drawable.icon, null));
	}

	@After
	public void tearDown() {
		// Each test gets a fresh server on a new port, so the one from setUp is stopped here.
		server.stop();
	}

	@Test
	public void turningNotificationsOnBindsTheAppAndStartsTheServiceWithItsAlarm() throws Exception {
		// Turning notifications off first makes the next switch a real change. Clearing started
		// services drops starts from this step and from app startup, so startedService finds only
		// the start caused by turning notifications on.
		switchNotifications(false);
		shadowOf(app).clearStartedServices();

		switchNotifications(true);
		// The entry is matched as the app id, a tab, the package name and another tab, which shows
		// a whole entry for this app was written.
		assertTrue(packageFile().contains(app.getAppId() + "\t" + app.getPackageName() + "\t"));
		Intent started = startedService(PushService.class);
		// Creating the service with the captured intent is enough for an alarm to be scheduled; no
		// start command is sent.
		Robolectric.buildService(PushService.class, started).create();
		ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
		assertNotNull(alarm);
		// The alarm's PendingIntent must target PushAlarmReceiver, so that firing it reaches the
		// receiver.
		assertEquals(PushAlarmReceiver.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
	}

	@Test
	public void alarmPostsOneNotificationPerPushedArticleAndNoneWhenNothingIsQueued() throws Exception {
		switchNotifications(true);
		// Both pushes are queued for getDeviceId_2 before the first run, so one run must deliver
		// both.
		server.queuePush(app.getDeviceId_2(), ARTICLE_1, "第一条推送");
		server.queuePush(app.getDeviceId_2(), ARTICLE_2, "第二条推送");

		runAlarm();
		assertEquals(2, shadowOf(notifications).size());
		assertEquals("第一条推送", String.valueOf(notification(ARTICLE_1).tickerText));
		assertEquals("第二条推送", String.valueOf(notification(ARTICLE_2).tickerText));

		// With the server queue now empty, a second run must not add notifications, so the count
		// stays at two.
		runAlarm();
		assertEquals(2, shadowOf(notifications).size());
	}

	@Test
	public void tappingTheNotificationOpensTheArticleThroughTheSplash() throws Exception {
		switchNotifications(true);
		server.queuePush(app.getDeviceId_2(), ARTICLE_1, "点开看看");
		runAlarm();

		// The saved intent inside the content PendingIntent is what a tap would launch.
		Intent tap = shadowOf(notification(ARTICLE_1).contentIntent).getSavedIntent();
		assertEquals(SplashActivity.class.getName(), tap.getComponent().getClassName());
		String json = SplashActivityFactory.getArticleJson(tap);
		assertTrue(json, json.contains(ARTICLE_1));

		// Robolectric only records started activities, so each screen in the chain is built by
		// hand from the intent the previous one started.
		Robolectric.buildActivity(SplashActivity.class, tap).setup();
		Intent main = awaitStartedActivity(app.getMainActivity());
		assertEquals(json, main.getStringExtra("articleJson"));
		Robolectric.buildActivity(app.getMainActivity().asSubclass(Activity.class), main).setup();
		// Null accepts whatever the main activity starts next; the article screen is then checked
		// only by its class name suffix.
		Intent article = awaitStartedActivity(null);
		assertTrue(article.getComponent().getClassName(), article.getComponent().getClassName().endsWith("ArticleActivity"));
	}

	@Test
	public void turningNotificationsOffTakesTheAppOutOfThePackageFile() throws Exception {
		switchNotifications(true);
		assertTrue(packageFile().contains(app.getPackageName()));

		switchNotifications(false);
		assertFalse(packageFile().contains(app.getPackageName()));
	}

	/** Flips the settings screen's notification switch and waits for the tasks it runs. */
	private void switchNotifications(boolean on) throws Exception {
		// A fresh SettingActivity is built on every call. The switch is driven through the
		// preference's change listener rather than a click, and the listener must accept the
		// change.
		SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
		@SuppressWarnings("deprecation")
		CheckBoxPreference pref = (CheckBoxPreference) settings.findPreference("enable_notification");
		Preference.OnPreferenceChangeListener listener = pref.getOnPreferenceChangeListener();
		assertTrue(listener.onPreferenceChange(pref, on));
		// The bind task queues the start task while it runs, so the serial queue is drained twice.
		for (int i = 0; i < 2; i++) {
			// A no-op queued on the serial executor runs only after every task queued before it.
			// Its latch opening therefore means those tasks have finished, within a 20 second
			// limit.
			CountDownLatch drained = new CountDownLatch(1);
			AsyncTask.SERIAL_EXECUTOR.execute(drained::countDown);
			assertTrue(drained.await(20, TimeUnit.SECONDS));
		}
		// Runs the main-thread work those tasks posted back.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private String packageFile() throws Exception {
		File file = app.getSystemManager().getNotifyCacheFile();
		// A missing file reads as empty, so the contains checks fail instead of throwing before
		// the app has written it.
		return file.exists() ? FileUtils.readFileToString(file) : "";
	}

	/** Creates PushService, fires its alarm and waits until the run has scheduled the next one. */
	private void runAlarm() throws Exception {
		// Each call creates a new service instance; creating it schedules the alarm that is fired
		// next.
		Robolectric.buildService(PushService.class).create();
		ShadowAlarmManager.ScheduledAlarm first = alarms.peekNextScheduledAlarm();
		assertNotNull(first);
		alarms.fireAlarm(first);
		// Firing consumes the alarm, so none is pending until the run schedules the next one. The
		// loop below uses that to detect the end of the run.
		assertEquals(null, alarms.peekNextScheduledAlarm());
		shadowOf(Looper.getMainLooper()).idle();
		// Polls for up to 20 seconds, in 50 ms steps, for the reschedule that marks the run as
		// finished.
		long end = System.currentTimeMillis() + 20000;
		while (alarms.peekNextScheduledAlarm() == null) {
			assertTrue("the alarm's run did not finish", System.currentTimeMillis() < end);
			Thread.sleep(50);
		}
		// The run reschedules in 20 minutes.
		assertTrue(alarms.peekNextScheduledAlarm().triggerAtTime > System.currentTimeMillis() + 19 * 60 * 1000L);
		// Removes the rescheduled alarm. The next runAlarm's peek then finds the alarm its own
		// service creation scheduled.
		alarms.getNextScheduledAlarm();
	}

	private Notification notification(String articleId) {
		// The article id is the tag and the parsed app id is the notification id. A missing
		// article gives null and a failure that names it.
		Notification n = shadowOf(notifications).getNotification(articleId, Integer.parseInt(app.getAppId()));
		assertNotNull("no notification for article " + articleId, n);
		return n;
	}

	private Intent startedService(Class<?> service) {
		// Consumes started-service intents in order until one targets the class. Intents before it
		// are discarded, and intents without a component are skipped.
		for (Intent i = shadowOf(app).getNextStartedService(); i != null; i = shadowOf(app).getNextStartedService()) {
			if (i.getComponent() != null && i.getComponent().getClassName().equals(service.getName())) {
				return i;
			}
		}
		throw new AssertionError(service.getSimpleName() + " was not started");
	}

	/** The next activity started (of the given class when not null), idling the main looper while waiting. */
	private Intent awaitStartedActivity(Class<?> activity) throws InterruptedException {
		// Waits up to 20 seconds, idling the main looper each pass so posted starts happen.
		long end = System.currentTimeMillis() + 20000;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			Intent i = shadowOf(app).getNextStartedActivity();
			if (i != null && (activity == null || i.getComponent().getClassName().equals(activity.getName()))) {
				return i;
			}
			// Sleeps only when nothing was started; a start of another class is dropped and the
			// next one is checked at once.
			if (i == null) {
				Thread.sleep(50);
			}
		}
		throw new AssertionError("no activity started");
	}
}
