/*
 * Application subclass that builds the process-wide objects other components reach through its
 * getters: the main-activity chooser, system managers, a persistent device id, ZhiyueModel, the
 * shared image fetcher, article transforms, AppParams, the global user agent, push, ads and the
 * draft manager. onCreate has a required order. The system managers must exist before the device
 * id and the image cache directory are resolved. The model must exist before the image fetcher and
 * AppParams are built. The draft manager is created on a background thread, and getDraftManager
 * blocks until it is ready. Per-user state lives in UserSettings.
 */
package com.dormevio.zhiyue.android;

import android.app.Application;
import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.webkit.WebSettings;

import com.dormevio.zhiyue.android.api.io.exception.JsonFormaterException;
import com.dormevio.zhiyue.android.api.io.net.UserAgentFormater;
import com.dormevio.zhiyue.android.model.ZhiyueModel;
import com.dormevio.zhiyue.android.model.meta.clip.LastUpdateTime;
import com.dormevio.zhiyue.android.model.transform.ArticleAbstractTransform;
import com.dormevio.zhiyue.android.model.transform.ArticleContentTransform;
import com.dormevio.zhiyue.android.model.transform.HtmlParserImpl;
import com.dormevio.zhiyue.android.service.NetworkReceiver;
import com.dormevio.zhiyue.android.service.PushServiceMonitor;
import com.dormevio.zhiyue.android.service.draft.DraftManager;
import com.dormevio.zhiyue.android.system.SystemManagers;
import com.dormevio.zhiyue.android.utils.FontSizeMap;
import com.dormevio.zhiyue.android.utils.GlobalSettings;
import com.dormevio.zhiyue.android.utils.Log;
import com.dormevio.zhiyue.android.utils.StringUtils;
import com.dormevio.zhiyue.android.utils.UserSettings;
import com.dormevio.zhiyue.android.utils.bitmap.ImageCache;
import com.dormevio.zhiyue.android.utils.bitmap.ZhiyueImageFetcher;
import com.dormevio.zhiyue.android.utils.bitmap.ZhiyueScopedImageFetcher;
import com.dormevio.zhiyue.android.utils.http.HttpUtils;
import com.dormevio.zhiyue.android.utils.trace.ZhiyueEventTrace;
import com.dormevio.zhiyue.android.utils.umeng.UmengAdFetcher;
import com.dormevio.zhiyue.android.view.CardViewBuilder.CardTypeDecider.CardMode;
import com.dormevio.zhiyue.android.view.activity.DynamicActivity;
import com.dormevio.zhiyue.android.view.activity.PostNewV3Activity;

import java.io.File;
import java.io.IOException;
import java.util.Calendar;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

public class ZhiyueApplication extends Application {

	private ZhiyueModel zhiyueModel;
	private ZhiyueImageFetcher imageFetcher;
	/**
	 * Set up in initImageFetcher; it holds the cache directory and size limits given to the
	 * fetcher.
	 */
	private ImageCache.ImageCacheParams cacheParams;

	private ArticleContentTransform articleContentTransform;
	private ArticleAbstractTransform articleAbstractTransform;
	private HtmlParserImpl htmlParserImpl;
	private DynamicActivity dynamicActivity;
	private UmengAdFetcher umengAdFetcher;
	private SystemManagers systemManagers;
	private AppParams appParams;
	private String deviceId;
	private String appId;
	/**
	 * getCardMode returns this value; the shown code only ever gives it STANDARD.
	 */
	private CardMode cardMode = CardMode.STANDARD;

	/**
	 * A stored device id equal to either of these two sentinel strings is treated as missing, and
	 * calcDeviceId computes a new one.
	 */
	private static final String errorDeviceId = "errorDeviceId";
	private static final String errorDeviceId2 = "DeviceId";

	/**
	 * Parsed from R.string.app_type in onCreate. A value of 1 selects the community startup args,
	 * and any non-zero value forces needPost on.
	 */
	private int appType = 0;
	/**
	 * Decides whether onCreate starts the draft manager and whether onTerminate flushes it.
	 */
	private boolean needPost = false;
	private DraftManager draftManager;
	private boolean vipSystem = false;
	private boolean isVip = false;

	/**
	 * Guards the handoff of draftManager from the background creator thread to callers of
	 * getDraftManager.
	 */
	private final Object mDraftManagerLock = new Object();

	/**
	 * Needs systemManagers already set, because the disk cache lives in the app image directory.
	 * The memory cache is set as a 0.5 fraction through the library call, and the disk cache to
	 * 524288000 bytes (500 × 1024 × 1024, i.e. 500 MiB). Fade-in is turned off before init.
	 */
	private void initImageFetcher(Context context, ZhiyueModel zhiyueModel) {
		imageFetcher = new ZhiyueImageFetcher(this, zhiyueModel);
		File cacheDir = this.systemManagers.getAppImageDir();
		cacheParams = new ImageCache.ImageCacheParams(cacheDir);
		cacheParams.setMemCacheSizePercent(context, 0.5f);
		cacheParams.diskCacheSize = 524288000;
		imageFetcher.setImageFadeIn(false);
		imageFetcher.init(cacheParams);
	}

	public boolean isNeedPushService() {
		return appParams.needPush();
	}

	/**
	 * Semicolon-separated startup argument lists; appStartupArgs picks the community list for
	 * appType 1 and the normal list for every other type.
	 */
	static final String APP_STARTUP_ARGS_NORMAL = "build;css;version;user;feed;"
			+ "columns;" + "cover";

	static final String APP_STARTUP_ARGS_COMMUNITY = "css;version;" + "club;"
			+ "user;" + "build";

	@Override
	public void onCreate() {
		super.onCreate();

		// Installed first, so failures in the rest of start-up reach this handler.
		Log.initZhiyueUncaughtExceptionHandler(this);

		Log.d("ZhiyueApplication",
				"ZhiyueUncaughtExceptionHandler initialized");
		try {
			dynamicActivity = new DynamicActivity(this);
		} catch (ClassNotFoundException e1) {
			Log.e("ZhiyueApplication", e1);
		}

		// VIP support is on only when the resource reads "true" in any case. In that case, the
		// stored VIP status is read into isVip; otherwise isVip stays false.
		String vip = getString(R.string.vip_system);

		if (vip == null || !vip.equalsIgnoreCase("true")) {
			isVip = false;
		} else {
			vipSystem = true;
			isVip = UserSettings.getInstance(this).isVip();
		}

		Log.d("ZhiyueApplication", "DynamicActivity initialized");
		systemManagers = new SystemManagers(this);
		Log.d("ZhiyueApplication", "SystemManagers initialized");

		// Must follow SystemManagers creation, because calcDeviceId uses its telephony and Wi-Fi
		// managers.
		deviceId = calcDeviceId();
		Log.d("ZhiyueApplication", "deviceId initialized:" + deviceId);
		DisplayMetrics dm = this.systemManagers.getDisplayMetrics();

		htmlParserImpl = new HtmlParserImpl(320);
		// The abstract transform exists only when the chosen main activity needs summaries;
		// otherwise the model receives null for it.
		if (dynamicActivity.needSummary()) {
			articleAbstractTransform = new ArticleAbstractTransform(
					320, htmlParserImpl);
			Log.d("ZhiyueApplication", "articleAbstractTransform initialized");
		}
		appId = getString(R.string.app);
		// The model gets the screen width in pixels, taken from the display metrics read above.
		zhiyueModel = new ZhiyueModel(appId, deviceId, isVip, systemManagers,
				articleAbstractTransform, htmlParserImpl, dm.widthPixels);
		Log.d("ZhiyueApplication", "zhiyueModel initialized");

		// init image fetcher
		initImageFetcher(this, zhiyueModel);
		Log.d("ZhiyueApplication", "ImageFetcher initialized");

		// The parser is created before the model but can get the fetcher only now, because the
		// fetcher itself needs the model.
		htmlParserImpl.setZhiyueImageFetcher(imageFetcher);

		// Built after the model, because its getters lazily load BuildParam from it.
		appParams = new AppParams(this, zhiyueModel);

		String en_name = getString(R.string.app_en_name);
		Log.d("ZhiyueApplication", "appName initialized");
		String verName = this.systemManagers.getVerName();
		Log.d("ZhiyueApplication", "version initialized");
		// Stored in a static field shared by HTTP code; resetAppName later rebuilds it with
		// another app name.
		HttpUtils.userAgentString = UserAgentFormater.format(en_name, verName);
		Log.d("ZhiyueApplication", "userAgent initialized");

		String theme = getString(R.string.theme);

		// A blank theme resource falls back to "grey_st01".
		if (StringUtils.isBlank(theme)) {
			theme = "grey_st01";
		}

		File imageStorePath = this.systemManagers.getAppImageDir();
		articleContentTransform = new ArticleContentTransform(dm.widthPixels,
				dm.heightPixels, imageStorePath.getPath(), theme);
		Log.d("ZhiyueApplication", "articleContentTransform initialized");
		initArticleCss(zhiyueModel, articleContentTransform);
		Log.d("ZhiyueApplication", "ArticleCss initialized");

		// Registered only when this setting is on; onTerminate checks the same setting before
		// unregistering.
		if (UserSettings.getInstance(this).isGetMoreByWifi()) {
			NetworkReceiver.register(this);
			Log.d("ZhiyueApplication", "NetworkReceiver initialized");
		}

		ZhiyueEventTrace.registerExceptionFeedback(this);

		Log.d("ZhiyueApplication", "ExceptionFeedback initialized");

		Log.d("ZhiyueApplication", "delayRefreshMenu initialized");

		// The push service starts only when the build allows push and the user accepts
		// notifications. An IOException is logged and traced, and start-up carries on.
		if (appParams.needPush()) {
			if (UserSettings.getInstance(this).isReceiveNotification()) {
				try {
					PushServiceMonitor.getInstance(this).execute(true);
				} catch (IOException e) {
					Log.d("ZhiyueApplication",
							"PushServiceMonitor initialize failed");
					ZhiyueEventTrace.foundReadProviderIOException("notify");
				}
			}
		}

		// Without ads the fetcher stays null, so getUmengAdFetcher returns null.
		if (appParams.needAd()) {
			String umengId = getString(R.string.slot_id);
			umengAdFetcher = new UmengAdFetcher(this, umengId);
			Log.d("ZhiyueApplication", "umengAdFetcher initialized");
		}
		String apptype = getString(R.string.app_type);
		// The resource must hold an integer, or parseInt throws.
		appType = Integer.parseInt(apptype);

		// For type 0, needPost comes straight from the need_post resource, so "True" gives true.
		// Every other type sets it true. This field controls the draft manager; isNeedPost()
		// instead asks AppParams.
		switch (appType) {
		case 0:
			String needPostStr = getString(R.string.need_post);
			if (needPostStr.equalsIgnoreCase("true")) {
				needPost = true;
			} else {
				needPost = false;
			}
			break;
		default:
			needPost = true;
			break;
		}

		if (needPost) {
			startDraftManager();
		}
		setUserActive();
	}

	public void setNeedRefreshMainMenu(boolean needRefreshMainMenu) {
		this.needRefreshMainMenu.set(needRefreshMainMenu);
	}

	public boolean needRefreshMainMenu() {
		return needRefreshMainMenu.get();
	}

	public boolean needWaterMark() {

		// A watermark is needed only when the build is not full and user uploads are allowed.
		return !appParams.isFull() && appParams.userUpload();
	}

	public boolean isFirstTime() {
		return !UserSettings.getInstance(this).isUsed();
	}

	public void setUsed() {
		UserSettings.getInstance(this).setUsed();
	}

	public String getVipName() {
		return UserSettings.getInstance(this).getVipName();
	}

	public boolean isVip() {
		// An expiry reported by the model clears the stored VIP flag even when VIP support is off.
		// The result is true only when VIP support applies and the stored flag is still set.
		if (zhiyueModel.isVipExpired()) {
			UserSettings.getInstance(this).setVip(false);
		}
		if (!isVipSystem()) {
			return false;
		}
		return UserSettings.getInstance(this).isVip();
	}

	public boolean isVipSystem() {
		// VIP support counts only for the normal app type 0.
		return this.vipSystem && this.appType == 0;
	}

	public void resetAppName(String appName) {
		String verName = this.systemManagers.getVerName();
		HttpUtils.userAgentString = UserAgentFormater.format(appName, verName);
	}

	/**
	 * Counts launches per calendar day. The calendar is moved back to today's midnight (hour,
	 * minute and second set to 0) and compared with the stored last-active time. For example, last
	 * active today at 08:00 adds one to the count, while last active yesterday resets it to 1. The
	 * first launch of a day sets the global flag to check for updates. The current time is then
	 * stored for the next comparison.
	 */
	private void setUserActive() {
		Calendar cal = Calendar.getInstance();
		long currentTimeMillis = cal.getTimeInMillis();
		long lastActiveTime = UserSettings.getInstance(this)
				.getLastActiveTime();

		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		if (lastActiveTime >= cal.getTimeInMillis()) {
			UserSettings.getInstance(this).setTodayActiveTimes(
					UserSettings.getInstance(this).getTodayActiveTimes() + 1);
		} else {
			UserSettings.getInstance(this).setTodayActiveTimes(1);
		}
		if (UserSettings.getInstance(this).getTodayActiveTimes() == 1)
			GlobalSettings.getInstance(this).setNeedCheckUpdate(true);

		UserSettings.getInstance(this).setLastActiveTime(currentTimeMillis);
	}

	private void startDraftManager() {

		// The DraftManager is constructed off the main thread. notifyAll under the lock wakes any
		// caller already blocked in getDraftManager.
		Thread t = new Thread(new Runnable() {

			@Override
			public void run() {
				synchronized (mDraftManagerLock) {
					draftManager = new DraftManager(zhiyueModel);
					mDraftManagerLock.notifyAll();
				}
			}
		});
		t.start();

	}

	public int getAppType() {
		return appType;
	}

	public String appStartupArgs() {
		switch (appType) {
		case 1:
			return APP_STARTUP_ARGS_COMMUNITY;
		default:
			return APP_STARTUP_ARGS_NORMAL;
		}
	}

	public LastUpdateTime grabClipLastUpdateTime(String clip) {
		// When nothing is stored or the JSON cannot be parsed, the parser yields null. A new stamp
		// with the current time is then created and saved, so the first call for a clip records
		// "now".
		String json = UserSettings.getInstance(this).getLastUpdateTime(clip, "");
		LastUpdateTime lastUpdateTime = LastUpdateTime
				.parserFromJsonString(json);
		if (lastUpdateTime == null) {
			lastUpdateTime = new LastUpdateTime(clip,
					System.currentTimeMillis());
			restoreLastUpdateTimes(lastUpdateTime);
		}
		return lastUpdateTime;
	}

	/**
	 * A null input does nothing. A serialization failure is ignored, and blank JSON is not saved,
	 * which leaves any earlier stored value in place.
	 */
	public void restoreLastUpdateTimes(LastUpdateTime lastUpdateTime) {
		if (lastUpdateTime == null) {
			return;
		}
		String json = null;
		try {
			json = lastUpdateTime.toJsonString();
		} catch (JsonFormaterException e) {
		}
		if (StringUtils.isNotBlank(json)) {
			UserSettings.getInstance(this).setLastUpdateTime(
					lastUpdateTime.getName(), json);
		}
	}

	public boolean isNeedPost() {
		return appParams.needPost();
	}

	public CardMode getCardMode() {
		return cardMode;
	}

	public boolean showAd() {
		return appParams.needAd();
	}

	public UmengAdFetcher getUmengAdFetcher() {
		return umengAdFetcher;
	}

	public boolean defaultAutoShare() {
		return appParams.defaultAutoShare();
	}

	public boolean autoShare() {
		// Returns the user's stored choice; the build's default is used when the user has not
		// chosen.
		return UserSettings.getInstance(this).isAutoShareLike(
				defaultAutoShare());
	}

	public boolean needCover() {
		return appParams.needCover();
	}

	private static void initArticleCss(ZhiyueModel zhiyueModel,
			ArticleContentTransform articleStyleTransform) {
		articleStyleTransform.setCssFileName(zhiyueModel.getCssFileName());
	}

	public DisplayMetrics getDisplayMetrics() {
		return this.systemManagers.getDisplayMetrics();
	}

	/**
	 * Atomic so the refresh flag can be set and read from different threads.
	 */
	private AtomicBoolean needRefreshMainMenu = new AtomicBoolean(false);

	/**
	 * The stored read mode must be non-null. "1" always loads images, "2" never does, and any
	 * other value loads them only on Wi-Fi or 3G.
	 */
	public boolean isArticleNeedImage() {

		String readMod = UserSettings.getInstance(this).getReadMode();

		Log.d("ZhiyueApplication", "readMod = " + readMod);
		boolean result;
		if (readMod.equals("1")) {
			result = true;
		} else if (readMod.equals("2")) {
			result = false;
		} else {
			if (systemManagers.isWifiConnected()
					|| systemManagers.is3GConnected()) {
				result = true;
			} else {
				result = false;
			}
		}
		Log.d("ZhiyueApplication", "isArticleNeedImage = "
				+ (result ? "true" : "false"));
		return result;

	}

	@Override
	public void onTerminate() {
		super.onTerminate();
		if (UserSettings.getInstance(this).isGetMoreByWifi())
			NetworkReceiver.unresister(this);

		this.imageFetcher.closeCache();

		if (this.needPost) {
			if (draftManager != null) {
				draftManager.flush();
			}
		}
	}

	public void closeImageCache() {
		this.imageFetcher.closeCache();
	}

	public ZhiyueImageFetcher getInternalImageFetcher() {
		return this.imageFetcher;
	}

	public Class<?> getMainActivity() {
		return dynamicActivity.getMainActivity();
	}

	public Class<?> getPostNewActivity() {
		return PostNewV3Activity.class;
	}

	public ArticleContentTransform getArticleContentTransform() {
		return articleContentTransform;
	}

	public ArticleAbstractTransform getArticleAbstractTransform() {
		return articleAbstractTransform;
	}

	public HtmlParserImpl getHtmlParserImpl() {
		return htmlParserImpl;
	}

	public DynamicActivity.MainType getMainActivityType() {
		return dynamicActivity.getType();
	}

	public ZhiyueScopedImageFetcher createScopedImageFetcher() {
		return new ZhiyueScopedImageFetcher(imageFetcher);
	}

	public WebSettings.TextSize getArticleFontSize() {
		return FontSizeMap.get(UserSettings.getInstance(
				getApplicationContext()).getArticleFontSize());
	}

	public ZhiyueModel getZhiyueModel() {
		return zhiyueModel;
	}

	public String getDeviceId_2() {
		return deviceId;
	}

	public String getAppId() {
		return appId;
	}

	public String getUrlDefaultParam() {
		return "appId=" + appId + "&deviceId=" + deviceId;
	}

	/**
	 * A stored id is reused unless it is missing or a sentinel. Otherwise the fallback order is
	 * the telephony device id, then Build.DEVICE, then the Wi-Fi MAC address (tried only when
	 * Build.DEVICE is invalid), and finally a random UUID. The result is saved, so later launches
	 * return the same id.
	 */
	private String calcDeviceId() {
		String uuid = UserSettings.getInstance(getApplicationContext())
				.getDeviceId(errorDeviceId);
		if (uuid == null || uuid.equals(errorDeviceId)
				|| uuid.equals(errorDeviceId2)) {
			uuid = null;
			TelephonyManager tm = this.systemManagers.getTelephonyManager();
			if (tm != null) {
				uuid = tm.getDeviceId();
			}
			if (invalidDeviceId(uuid)) {
				uuid = Build.DEVICE;
				if (invalidDeviceId(uuid)) {
					WifiManager wm = this.systemManagers.getWifiManager();
					if (wm != null) {
						WifiInfo wi = wm.getConnectionInfo();
						if (wi != null) {
							uuid = wi.getMacAddress();
						}
					}
				}
			}
			if (invalidDeviceId(uuid)) {
				uuid = UUID.randomUUID().toString();
			}
			UserSettings.getInstance(getApplicationContext()).setDeviceId(uuid);
		}
		return uuid;
	}

	public SystemManagers getSystemManager() {
		return this.systemManagers;
	}

	private boolean invalidDeviceId(String deviceId) {
		// An id is invalid when it is null or shorter than 4 characters; for example, "abc" is
		// rejected and "abcd" is accepted.
		return deviceId == null || deviceId.length() < 4;
	}

	/**
	 * Blocks until the field is set. Only startDraftManager sets it, and onCreate runs that only
	 * when needPost is true. An interrupt is swallowed, and the wait loop goes on.
	 */
	public DraftManager getDraftManager() {
		synchronized (mDraftManagerLock) {
			while (draftManager == null) {
				try {
					mDraftManagerLock.wait();
				} catch (InterruptedException e) {
				}
			}

			return draftManager;
		}
	}

}
