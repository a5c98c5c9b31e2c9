/*
 * Builds the app's settings screen from R.xml.preferences and links each entry to UserSettings,
 * the push service, the network receiver or another screen. onCreate loads the layout and the
 * preference XML before bind() looks the entries up by key, so bind() depends on that order.
 * Toggles and lists read their current value when bind() runs and save new values in their change
 * listeners. Click entries open the SNS binding, feedback or share flows, clear the cache, or
 * check for updates. Sharing needs a bound SNS account: if none is bound, the SNS screen is opened
 * for a result, and onActivityResult resumes the share only when that screen reports HAS_BINDED.
 */
package com.dormevio.zhiyue.android.view.activity;

import android.content.Intent;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceScreen;
import android.view.View;
import android.widget.Toast;

import com.dormevio.zhiyue.android.R;
import com.dormevio.zhiyue.android.ZhiyueApplication;
import com.dormevio.zhiyue.android.api.provider.ContentProviderTemplateMethod;
import com.dormevio.zhiyue.android.service.NetworkReceiver;
import com.dormevio.zhiyue.android.service.PushServiceMonitor;
import com.dormevio.zhiyue.android.utils.ClearCacheTask;
import com.dormevio.zhiyue.android.utils.Log;
import com.dormevio.zhiyue.android.utils.StringUtils;
import com.dormevio.zhiyue.android.utils.UserSettings;
import com.dormevio.zhiyue.android.utils.trace.ZhiyueEventTrace;
import com.dormevio.zhiyue.android.view.ayncio.VenderLoader;
import com.dormevio.zhiyue.android.view.update.UpdateController;

import java.io.File;
import java.io.IOException;

public class SettingActivity extends ZhiyuePreferenceActivity implements FrameActivity.FrameHeader2btn {
    private static final String LOG_TAG = SettingActivity.class.getName();

    /**
     * Request code for opening SettingSNSConnectionActivity from shareAppInfo; onActivityResult
     * matches on it to resume the share after a bind.
     */
    static final int BIND_SNS_FOR_SHARE_FLAG = 1;

    /**
     * Set in bind(); the listeners and shareAppInfo read it, so they rely on bind() having run
     * first.
     */
    ZhiyueApplication application;
    /**
     * Created on the first update check and reused for every later check from this activity.
     */
    private UpdateController updateController;

    /**
     * Text handed to ShareActivity; built once in onCreate from the app's string resources.
     */
    String shareText;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        shareText = getAppShareInfoText();
        setContentView(R.layout.setting);
        // bind() finds every entry by its key in this XML, so the XML must be loaded before bind()
        // runs.
        addPreferencesFromResource(R.xml.preferences);
        getListView().setItemsCanFocus(true);
        bind();
        ZhiyueEventTrace.goSetting(this);
    }

    @Override
    public void finish() {
        super.finish();
        // Called after super.finish() so that closing uses these two animations instead of the
        // default transition.
        overridePendingTransition(R.anim.fade_in_with_scale, R.anim.push_down_out);
    }

    /**
     * Runs once from onCreate. Each preference is given its saved value, then a listener that
     * stores changes; every change listener returns true, so the preference framework also accepts
     * and keeps the new value.
     */
    private void bind() {
        CheckBoxPreference autoShareLike = (CheckBoxPreference) findPreference("sns_auto_share");
        ListPreference readMode = (ListPreference) findPreference("network_saving");
        CheckBoxPreference getMoreByWifi = (CheckBoxPreference) findPreference("enable_wifi_auto_download");
        ListPreference fontSize = (ListPreference) findPreference("font_size");
        CustomSeekbarPreference screenBrightness = (CustomSeekbarPreference) findPreference("screen_brightness");

        PreferenceScreen bindSNS = (PreferenceScreen) findPreference("sns_connection");
        PreferenceScreen feedback = (PreferenceScreen) findPreference("feedback");
        PreferenceScreen checkUpdate = (PreferenceScreen) findPreference("check_update");
        PreferenceScreen shareApp = (PreferenceScreen) findPreference("share_app");

        screenBrightness.setActivity(this);

        PreferenceScreen clearCache = (PreferenceScreen) findPreference("clear_cache");
        application = (ZhiyueApplication) getApplication();

        autoShareLike.setChecked(application.autoShare());
        autoShareLike.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object autoShare) {
                // The new value arrives as an Object; toString followed by parseBoolean turns
                // Boolean.TRUE into true and anything other than "true" (ignoring case) into
                // false.
                boolean value = Boolean.parseBoolean(autoShare.toString());
                UserSettings.getInstance(application).setAutoShareLike(value);

                ZhiyueEventTrace.setAutoShare(SettingActivity.this, value);

                return true;
            }
        });

        PreferenceCategory networkCategory = (PreferenceCategory) findPreference("pref_network");
        CheckBoxPreference enableNotification = (CheckBoxPreference) findPreference("enable_notification");

        // When the push service is not needed, the notification toggle is removed from the network
        // category, so its listener is attached only when the entry stays on screen.
        if (application.isNeedPushService()) {
            enableNotification.setEnabled(true);

            enableNotification.setChecked(UserSettings.getInstance(getApplicationContext()).isReceiveNotification());
            enableNotification.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    boolean value = Boolean.parseBoolean(newValue.toString());

                    // The setting is saved before the monitor runs, so it keeps the new value even
                    // when the monitor throws.
                    UserSettings.getInstance(getApplicationContext()).setReceiveNotification(value);
                    try {
                        PushServiceMonitor.getInstance(application).execute(value);
                    } catch (IOException e) {
                        Log.d(LOG_TAG, "PushServiceMonitor initialize failed");
                        // The failure is only logged and traced; the listener still returns true
                        // and the checkbox keeps its new state.
                        ZhiyueEventTrace.foundReadProviderIOException("notify");
                    }
                    return true;
                }
            });
        } else {
            networkCategory.removePreference(enableNotification);
        }

        getMoreByWifi.setChecked(UserSettings.getInstance(this).isGetMoreByWifi());
        getMoreByWifi.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                boolean value = Boolean.parseBoolean(newValue.toString());

                // Saving first and then registering keeps the stored flag and the receiver in
                // step: checked registers NetworkReceiver with the application, unchecked
                // unregisters it.
                UserSettings.getInstance(getApplicationContext()).setGetMoreByWifi(value);

                // 设置广播接收者是否启用
                if (value) {
                    Log.d(LOG_TAG, "registe network receiver");
                    NetworkReceiver.register(application);
                } else {
                    Log.d(LOG_TAG, "unregiste network receiver");
                    NetworkReceiver.unresister(getApplication());
                }

                return true;
            }
        });

        // Shows the saved read mode; the listener logs the value before and after saving, so the
        // log shows what UserSettings actually kept.
        readMode.setValue(UserSettings.getInstance(getApplicationContext()).getReadMode());
        readMode.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                Log.i(LOG_TAG, "read mode = " + newValue);

                UserSettings.getInstance(getApplicationContext()).setReadMode(newValue.toString());

                Log.i(LOG_TAG, "read mode = " + UserSettings.getInstance(getApplicationContext()).getReadMode());

                return true;
            }
        });

        // Same pattern as read mode, plus an event trace carrying the new size string.
        fontSize.setValue(UserSettings.getInstance(getApplicationContext()).getArticleFontSize());
        fontSize.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                Log.i(LOG_TAG, "font size = " + newValue);
                String newFontSize = newValue.toString();

                UserSettings.getInstance(getApplicationContext()).setArticleFontSize(newFontSize);

                Log.i(LOG_TAG, "font size = " + UserSettings.getInstance(getApplicationContext()).getArticleFontSize());

                ZhiyueEventTrace.setFontSize(SettingActivity.this, newFontSize);

                return true;
            }
        });

        // Measured once, when the screen is built. Both the summary and ClearCacheTask use this
        // figure, so it is not refreshed while the screen stays open.
        final long cacheDirUsage = application.getSystemManager().getAppCacheUsageSize();

        double sizeOfK = cacheDirUsage / 1024.0;
        double sizeOfM = sizeOfK / 1024.0;
        String cache_msg = getString(R.string.current_cache);
        // The size is shown in M only when above one MiB, otherwise in K, with
        // StringUtils.parseFloat formatting the number. For 3,145,728 bytes sizeOfM is 3.0, so the
        // M form is used. For 512,000 bytes sizeOfK is 500 and sizeOfM is about 0.49, so the K
        // form is used. Exactly 1,048,576 bytes gives sizeOfM 1.0, which is not above 1, so it
        // shows as 1024 K.
        cache_msg += (sizeOfM > 1 ? StringUtils.parseFloat(sizeOfM) + "M" : StringUtils.parseFloat(sizeOfK) + "K");
        clearCache.setSummary(cache_msg);
        clearCache.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                new ClearCacheTask(SettingActivity.this, cacheDirUsage).execute();
                return true;
            }
        });

        bindSNS.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                startActivity(new Intent(SettingActivity.this, SettingSNSConnectionActivity.class));
                return true;
            }
        });

        feedback.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                startActivity(new Intent(SettingActivity.this, FeedbackActivity.class));
                return true;
            }
        });

        checkUpdate.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // Passes true as isManuallyCheck through to UpdateController.execute.
                checkNewVersion(true);
                return true;
            }
        });

        shareApp.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                shareAppInfo();
                return true;
            }
        });

    }

    /**
     * Asks VenderLoader, reading local data first, whether an SNS account is bound. When one is
     * bound, the share screen opens at once. Otherwise a toast is shown and the SNS screen is
     * opened for a result, so onActivityResult can continue the share.
     */
    private synchronized void shareAppInfo() {
        VenderLoader.check(application.getZhiyueModel(), ContentProviderTemplateMethod.ExcuteType.LOCAL_FIRST, 2,
                new VenderLoader.CheckCallbak() {
            @Override
            public void onBinded(Object data) {
                startShareActivity();
            }

            @Override
            public void onNotBinded(Object data) {
                // 跳转到绑定TecentSinaWeibo
                Intent intent = new Intent(SettingActivity.this, SettingSNSConnectionActivity.class);
                Toast.makeText(SettingActivity.this, "必须先绑定微博才能分享", Toast.LENGTH_SHORT).show();
                // The result code comes from SettingSNSConnectionActivity.finish, which always
                // reports either HAS_BINDED or NO_BINDED.
                startActivityForResult(intent, BIND_SNS_FOR_SHARE_FLAG);
            }
        }, null);
    }

    private void startShareActivity() {
        // Shares shareText together with the QR address supplied by AboutActivity.
        ShareActivity.startForAppShareResult(SettingActivity.this, shareText, AboutActivity.getQrUrl(getResources()));
    }

    /**
     * Joins fixed text with the app_name and app string resources into a single share message.
     */
    private String getAppShareInfoText() {
        return " 分享应用：【" + getResources().getString(R.string.app_name) + "】，应用简介 Powered by 示例平台。扫描二维码直接下载安装 http://app"
                + getResources().getString(R.string.app) + ".appmaker.example 附图：二维码 ";
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the share-bind request is handled. A NO_BINDED result or any other request code
        // does nothing, so the share is dropped.
        switch (requestCode) {
            case BIND_SNS_FOR_SHARE_FLAG:
                if (resultCode == SettingSNSConnectionActivity.HAS_BINDED)
                    startShareActivity();
                break;
        }
    }

    /**
     * Does nothing when there is no download directory. The controller is built once with that
     * directory and then reused, so later calls keep the directory from the first call.
     */
    private synchronized void checkNewVersion(boolean isManuallyCheck) {
        File downloadDir = ((ZhiyueApplication) getApplication()).getSystemManager().getDownloadDir();
        if (downloadDir != null) {
            Log.d(LOG_TAG, "download dir = " + downloadDir);
            if (updateController == null) {
                updateController = new UpdateController(((ZhiyueApplication) getApplication()).getZhiyueModel(),
                        SettingActivity.this, downloadDir.toString());
            }
            updateController.execute(isManuallyCheck);
        }
    }

    /**
     * The left header button closes the screen with the animation set in finish(); the right
     * button opens AboutActivity.
     */
    @Override
    public void btnActionHeaderLeft(View v) {
        finish();
    }

    @Override
    public void btnActionHeaderRight0(View v) {
        onAbout();
    }

    private void onAbout() {
        startActivity(new Intent(this, AboutActivity.class));
    }
}
