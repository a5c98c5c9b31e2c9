/*
 * Checks the settings screen end to end: preference summaries and their effect on the application,
 * the Wi-Fi auto-download receiver, the cache size and clearing, feedback, the update check with
 * download, and the about screen. Each test builds SettingActivity with Robolectric against the
 * fresh server from ScreensTestBase. Preferences are changed through change(), which calls the
 * change listener as a tap would and then stores the value. Background work is awaited with
 * settle() or with polling loops that give up after 20 s.
 */
package com.dormevio.zhiyue.android.view.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.BroadcastReceiver;
import android.content.pm.PackageInfo;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.TwoStatePreference;
import android.webkit.WebSettings.TextSize;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.dormevio.zhiyue.android.R;
import com.dormevio.zhiyue.android.service.NetworkReceiver;
import com.dormevio.zhiyue.android.utils.UserSettings;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

/**
 * The settings screen's preferences, clearing the cache, feedback, the update check, the about
 * screen and the Wi-Fi download receiver, against the content server stand-in.
 */
@SuppressWarnings("deprecation")
public class SettingsTest extends ScreensTestBase {
	private UserSettings settings;

	@Before
	public void setUp() {
		settings = UserSettings.getInstance(app);
	}

	@Test
	public void eachPreferenceShowsTheStoredValueAndStoresAndUsesAChange() {
		// Stored before the screen is built, so the summaries must show these values.
		settings.setReadMode("2");
		settings.setArticleFontSize("large");
		settings.setAutoShareLike(true);
		settings.setReceiveNotification(true);
		SettingActivity activity = Robolectric.buildActivity(SettingActivity.class).setup().get();

		ListPreference readMode = (ListPreference) activity.findPreference("network_saving");
		assertEquals("文字模式（省流量）", readMode.getSummary().toString());
		// Picking "1" must store it, update the summary and make articles load images.
		change(readMode, "1");
		assertEquals("1", settings.getReadMode());
		assertEquals("图文模式", readMode.getSummary().toString());
		assertTrue(app.isArticleNeedImage());

		ListPreference fontSize = (ListPreference) activity.findPreference("font_size");
		assertEquals("大", fontSize.getSummary().toString());
		change(fontSize, "small");
		// "small" maps to TextSize.SMALLER.
		assertEquals(TextSize.SMALLER, app.getArticleFontSize());

		CheckBoxPreference autoShare = (CheckBoxPreference) activity.findPreference("sns_auto_share");
		assertTrue(autoShare.isChecked());
		change(autoShare, false);
		assertFalse(app.autoShare());

		CheckBoxPreference notification = (CheckBoxPreference) activity.findPreference("enable_notification");
		// The notification box is checked only when the app uses the push service.
		if (app.isNeedPushService()) {
			assertTrue(notification.isChecked());
			change(notification, false);
			assertFalse(settings.isReceiveNotification());
		}

		CustomSeekbarPreference brightness = (CustomSeekbarPreference) activity.findPreference("screen_brightness");
		// A progress of 102 maps to 102/255 = 0.4 screen brightness.
		brightness.onProgressChanged(new SeekBar(activity), 102, true);
		assertEquals(102, brightness.getBrightness());
		assertEquals(0.4f, activity.getWindow().getAttributes().screenBrightness, 0.001f);
		// A second screen shows that the brightness was stored, not only applied to the first
		// window.
		SettingActivity again = Robolectric.buildActivity(SettingActivity.class).setup().get();
		assertEquals(0.4f, again.getWindow().getAttributes().screenBrightness, 0.001f);
	}

	@Test
	public void wifiDownloadFetchesTheFeedOnlyWhenTheAppIsNotInUse() throws Exception {
		ActivityController<SettingActivity> controller = Robolectric.buildActivity(SettingActivity.class).setup();
		CheckBoxPreference wifi = (CheckBoxPreference) controller.get().findPreference("enable_wifi_auto_download");
		assertFalse(wifi.isChecked());
		change(wifi, true);
		assertTrue(settings.isGetMoreByWifi());
		// The active network is set to connected Wi-Fi, so the broadcast below finds Wi-Fi up.
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(ConnectivityManager.class);
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		// Delivered to this receiver only: the push receiver of the manifest ends the process.
		BroadcastReceiver receiver = networkReceiver();
		Intent wifiUp = new Intent(ConnectivityManager.CONNECTIVITY_ACTION);

		// While the settings screen is resumed, the broadcast must fetch nothing; the 1 s sleep
		// gives a fetch time to show up if it happened.
		receiver.onReceive(app, wifiUp);
		Thread.sleep(1000);
		assertEquals(0, feedSize());

		// With the only activity paused, the same broadcast must fill the feed within 20 s.
		controller.pause();
		receiver.onReceive(app, wifiUp);
		long end = System.currentTimeMillis() + 20000;
		while (feedSize() == 0) {
			assertTrue("the feed was not downloaded", System.currentTimeMillis() < end);
			Thread.sleep(50);
		}
		change(wifi, false);
		// Unchecking Wi-Fi download must unregister the receiver.
		assertEquals(null, networkReceiver());
	}

	@Test
	public void theCacheEntryShowsTheSizeAndClearingEmptiesIt() throws Exception {
		// Writes a 3 MB file under the cache's "content" folder so the cache has a known size.
		File cached = new File(new File(app.getSystemManager().getAppCacheDir(), "content"), "big");
		cached.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(cached);
		out.write(new byte[3 * 1024 * 1024]);
		out.close();
		// Read from the manager rather than assumed, because the cache may hold more than the
		// written file.
		long size = app.getSystemManager().getAppCacheUsageSize();
		SettingActivity activity = Robolectric.buildActivity(SettingActivity.class).setup().get();
		Preference clearCache = activity.findPreference("clear_cache");
		// The summary shows megabytes with up to two decimals; for example, 3145728 bytes gives
		// "3", and 1.5 MB would give "1.5".
		assertEquals("当前缓存：" + new java.text.DecimalFormat("0.##").format(size / 1048576.0) + "M",
				clearCache.getSummary().toString());

		clearCache.getOnPreferenceClickListener().onPreferenceClick(clearCache);
		settle();
		assertFalse(cached.exists());
		assertEquals(0, app.getSystemManager().getAppCacheUsageSize());
		// An empty cache is shown in K.
		assertEquals("当前缓存：0K", clearCache.getSummary().toString());
		// The toast starts with the amount cleared, which includes the 3 MB written above.
		assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().startsWith("已清除缓存：3"));
	}

	@Test
	public void feedbackReachesTheServer() throws Exception {
		SettingActivity settingsScreen = Robolectric.buildActivity(SettingActivity.class).setup().get();
		Preference feedbackEntry = settingsScreen.findPreference("feedback");
		feedbackEntry.getOnPreferenceClickListener().onPreferenceClick(feedbackEntry);
		FeedbackActivity activity = Robolectric.buildActivity(FeedbackActivity.class,
				shadowOf(settingsScreen).getNextStartedActivity()).setup().get();

		activity.findViewById(R.id.btn_header_right_text).performClick();
		// Sending without content asks for it, and nothing is sent.
		assertEquals("请输入反馈内容", ShadowToast.getTextOfLatestToast());

		((EditText) activity.findViewById(R.id.feedback_content)).setText("夜间模式再暗一点就好了");
		activity.findViewById(R.id.btn_header_right_text).performClick();
		settle();
		assertEquals("反馈已发送，谢谢！", ShadowToast.getTextOfLatestToast());
		assertTrue(activity.isFinishing());
		// getFeedbacks holds what the server received.
		assertTrue(server.getFeedbacks().contains("夜间模式再暗一点就好了"));
	}

	@Test
	public void checkUpdateOffersTheServersNewerVersionAndSaysSoWhenThereIsNone() throws Exception {
		SettingActivity activity = Robolectric.buildActivity(SettingActivity.class).setup().get();
		Preference checkUpdate = activity.findPreference("check_update");
		checkUpdate.getOnPreferenceClickListener().onPreferenceClick(checkUpdate);
		settle();
		AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("发现新版本", shadowOf(offer).getTitle().toString());
		// The offer's message starts with the server's newer version, "3.1.0".
		assertTrue(shadowOf(offer).getMessage().toString().startsWith("3.1.0"));

		// Accepting downloads the APK into the download folder, then starts a view intent on the
		// file.
		offer.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		settle();
		Intent install = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		File apk = new File(install.getData().getPath());
		assertEquals(app.getSystemManager().getDownloadDir(), apk.getParentFile());
		assertTrue(apk.length() > 0);

		// Makes the installed version equal to the server's "3.1.0", so a second check finds
		// nothing newer.
		PackageInfo installed = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
		installed.versionName = "3.1.0";
		// Cleared so that a null afterwards means the second check showed no dialog.
		ShadowAlertDialog.reset();
		checkUpdate.getOnPreferenceClickListener().onPreferenceClick(checkUpdate);
		settle();
		assertEquals("已经是最新版本", ShadowToast.getTextOfLatestToast());
		assertEquals(null, ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void aboutShowsTheVersionAndLoadsTheQrImage() throws Exception {
		SettingActivity settingsScreen = Robolectric.buildActivity(SettingActivity.class).setup().get();
		settingsScreen.findViewById(R.id.btn_header_right_0).performClick();
		AboutActivity about = Robolectric.buildActivity(AboutActivity.class,
				shadowOf(settingsScreen).getNextStartedActivity()).setup().get();
		// The version label as the about screen formats it.
		assertEquals("v 1.0", ((TextView) about.findViewById(R.id.version)).getText().toString());
		ImageView qr = (ImageView) about.findViewById(R.id.logo);
		long end = System.currentTimeMillis() + 20000;
		// While loading it shows the loader's placeholder drawable; the loaded image is a plain bitmap.
		while (qr.getDrawable() == null || qr.getDrawable().getClass() != BitmapDrawable.class) {
			assertTrue("the QR image did not load", System.currentTimeMillis() < end);
			Thread.sleep(50);
			// Idles the main looper so the loader's posted result is applied to the view.
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/** Changes a preference as a tap in its dialog or on its box does. */
	private static void change(Preference preference, Object value) {
		// The listener must accept the value. The value is then set as the preference does after a
		// tap: a String for a ListPreference, a Boolean for a check box.
		assertTrue(preference.getOnPreferenceChangeListener().onPreferenceChange(preference, value));
		if (preference instanceof ListPreference) {
			((ListPreference) preference).setValue((String) value);
		} else {
			((TwoStatePreference) preference).setChecked((Boolean) value);
		}
	}

	/** The registered NetworkReceiver listening for connectivity changes, or null. */
	private BroadcastReceiver networkReceiver() {
		// Scans the receivers registered on the application, and returns null once none matches,
		// as after Wi-Fi download is turned off.
		for (ShadowApplication.Wrapper w : shadowOf(app).getRegisteredReceivers()) {
			if (w.broadcastReceiver instanceof NetworkReceiver
					&& w.intentFilter.hasAction(ConnectivityManager.CONNECTIVITY_ACTION)) {
				return w.broadcastReceiver;
			}
		}
		return null;
	}

	private int feedSize() {
		// The number of items in the user feed held by the model, which is 0 until the Wi-Fi
		// download fills it.
		return app.getZhiyueModel().getUserFeedManager().getData().size();
	}
}
