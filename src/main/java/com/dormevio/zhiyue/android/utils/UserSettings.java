/*
 * Keeps one process-wide instance over the user's preferences file. Every setter goes through put,
 * which picks the typed editor call from the value's runtime type and commits at once. Every
 * getter reads with its own default.
 */
package com.dormevio.zhiyue.android.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The user's own settings and state, kept in the "user_settings" shared preferences: reading
 * choices, notification and VIP state, device id, launch counts and per-clip update times.
 */
public class UserSettings {

	private static final String PREFS = "user_settings";
	private static UserSettings instance;

	private final SharedPreferences prefs;

	private UserSettings(Context context) {
		// The application context is kept, so the singleton holds no screen.
		prefs = context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
	}

	/**
	 * Only the first caller's context is used; contexts passed later are ignored.
	 */
	public static synchronized UserSettings getInstance(Context context) {
		if (instance == null) {
			instance = new UserSettings(context);
		}
		return instance;
	}

	/**
	 * Boolean, Integer and Long values get their typed puts. Anything else is cast to String, so a
	 * null value takes the String branch and any other type throws ClassCastException.
	 */
	private void put(String key, Object value) {
		SharedPreferences.Editor editor = prefs.edit();
		if (value instanceof Boolean) {
			editor.putBoolean(key, (Boolean) value);
		} else if (value instanceof Integer) {
			editor.putInt(key, (Integer) value);
		} else if (value instanceof Long) {
			editor.putLong(key, (Long) value);
		} else {
			editor.putString(key, (String) value);
		}
		// commit writes before returning; its success result is not checked.
		editor.commit();
	}

	/** One of FontSizeMap.VALUES; "normal" until the user picks one. */
	public String getArticleFontSize() {
		return prefs.getString("article_font_size", FontSizeMap.NORMAL);
	}

	public void setArticleFontSize(String fontSize) {
		put("article_font_size", fontSize);
	}

	/** "1" always loads images, "2" never, "0" (the default) only on Wi-Fi or 3G. */
	public String getReadMode() {
		return prefs.getString("read_mode", "0");
	}

	public void setReadMode(String readMode) {
		put("read_mode", readMode);
	}

	/**
	 * The default comes from the caller, because nothing stores this key until it is set.
	 */
	public boolean isAutoShareLike(boolean defaultValue) {
		return prefs.getBoolean("auto_share_like", defaultValue);
	}

	public void setAutoShareLike(boolean autoShare) {
		put("auto_share_like", autoShare);
	}

	public boolean isGetMoreByWifi() {
		return prefs.getBoolean("get_more_by_wifi", false);
	}

	public void setGetMoreByWifi(boolean value) {
		put("get_more_by_wifi", value);
	}

	public boolean isReceiveNotification() {
		return prefs.getBoolean("receive_notification", true);
	}

	public void setReceiveNotification(boolean value) {
		put("receive_notification", value);
	}

	public boolean isUsed() {
		return prefs.getBoolean("used", false);
	}

	/**
	 * No method clears this flag, so once set it stays true.
	 */
	public void setUsed() {
		put("used", true);
	}

	public boolean isVip() {
		return prefs.getBoolean("vip", false);
	}

	public void setVip(boolean vip) {
		put("vip", vip);
	}

	public String getVipName() {
		return prefs.getString("vip_name", null);
	}

	public void setVipName(String vipName) {
		put("vip_name", vipName);
	}

	/**
	 * The expiry is kept as whatever string the caller passes; nothing here parses it.
	 */
	public String getVipExpiered() {
		return prefs.getString("vip_expiered", null);
	}

	public void setVipExpiered(String date) {
		put("vip_expiered", date);
	}

	public String getDeviceId(String defaultValue) {
		return prefs.getString("device_id", defaultValue);
	}

	public void setDeviceId(String deviceId) {
		put("device_id", deviceId);
	}

	/**
	 * Returns 0 until setLastActiveTime is first called.
	 */
	public long getLastActiveTime() {
		return prefs.getLong("last_active_time", 0L);
	}

	public void setLastActiveTime(long time) {
		put("last_active_time", time);
	}

	/**
	 * Nothing here ties the count to a day; it changes only through setTodayActiveTimes.
	 */
	public int getTodayActiveTimes() {
		return prefs.getInt("today_active_times", 0);
	}

	public void setTodayActiveTimes(int times) {
		put("today_active_times", times);
	}

	/**
	 * Each clip gets its own key. For example, clip "news" reads "last_update_time_news", and a
	 * null clip makes "last_update_time_null".
	 */
	public String getLastUpdateTime(String clip, String defaultValue) {
		return prefs.getString("last_update_time_" + clip, defaultValue);
	}

	public void setLastUpdateTime(String clip, String value) {
		put("last_update_time_" + clip, value);
	}
}
