/*
 * Logs a VIP user in on a background thread. doInBackground calls the model's login, keeps HTTP
 * and parse errors in a Result instead of throwing them, and loads a cover when startup data
 * arrived, the task is not cancelled and needCover is set. When auth is 0, onPostExecute stores
 * the VIP flag, name and formatted expiry in UserSettings and marks the main menu for refresh. It
 * then passes the startup data, cover and error to the callback if one is set and the task is not
 * cancelled.
 */
package com.dormevio.zhiyue.android.view.ayncio;

import android.content.Context;
import android.os.AsyncTask;
import android.util.DisplayMetrics;

import com.dormevio.zhiyue.android.ZhiyueApplication;
import com.dormevio.zhiyue.android.api.io.exception.DataParserException;
import com.dormevio.zhiyue.android.api.model.meta.AppStartup;
import com.dormevio.zhiyue.android.model.ZhiyueModel;
import com.dormevio.zhiyue.android.model.meta.cover.CoverMeta;
import com.dormevio.zhiyue.android.utils.UserSettings;
import com.dormevio.zhiyue.android.utils.bitmap.ZhiyueScopedImageFetcher;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.http.HttpException;

/**
 * VIP 登录
 */
public class VipLogin extends AsyncTask<Void, Void, VipLogin.Result> {
    /** 接口请求model */
    final ZhiyueModel zhiyueModel;

    final String userName;

    final String password;

    final String param;

    final boolean needCover;

    final DisplayMetrics displayMetrics;

    final ZhiyueScopedImageFetcher imageFetcher;

    /**
     * The context is used for UserSettings and as the CoverLoader context, and it is cast through
     * getApplicationContext to reach ZhiyueApplication.
     */
    final Context context;

    Callback callback;

    public VipLogin(ZhiyueModel zhiyueModel, String userName, String password, String param, boolean needCover, DisplayMetrics displayMetrics,
                    ZhiyueScopedImageFetcher imageFetcher, Context context) {

        this.zhiyueModel = zhiyueModel;
        this.userName = userName;
        this.password = password;
        this.param = param;
        this.needCover = needCover;
        this.displayMetrics = displayMetrics;
        this.imageFetcher = imageFetcher;
        this.context = context;

        this.callback = null;
    }

    public VipLogin setCallback(Callback _callback) {
        this.callback = _callback;
        return this;
    }

    @Override
    protected Result doInBackground(Void... _voids) {

        Result result = new Result();
        try {
            result.appStartup = zhiyueModel.login(userName, password, param);
        } catch (HttpException ex) {
            ex.printStackTrace();
            result.e = ex;
        } catch (DataParserException ex) {
            ex.printStackTrace();
            result.e = ex;
        }

        // Without startup data, or when the task is cancelled or covers are not needed, coverMeta
        // stays null.
        if (result.appStartup != null && !isCancelled() && needCover) {
            CoverLoader coverLoader = new CoverLoader(displayMetrics, imageFetcher,
                    context, "login");
            result.coverMeta = coverLoader.load(result.appStartup);
        }

        return result;
    }


    @Override
    protected void onPostExecute(Result result) {

        super.onPostExecute(result);

        // Settings are written only for a successful login with auth 0, the same test
        // VipLoginActivity uses to treat the login as successful.
        if (result.e == null && result.appStartup != null
                && result.appStartup.getAuth() == 0) {

            UserSettings.getInstance(context).setVip(true);
            UserSettings.getInstance(context).setVipName(userName);
            // vipExpTime is treated as milliseconds since the epoch and formatted with the pattern
            // yyyy-MM-dd HH:mm:ss in the device's default time zone.
            long vipExpTime = result.appStartup.getVipExpTime();
            UserSettings.getInstance(context).setVipExpiered(formater.format(new Date(vipExpTime)));

            // 设置更新菜单
            ZhiyueApplication application = (ZhiyueApplication) context
                    .getApplicationContext();
            application.setNeedRefreshMainMenu(true);
        }
        if (callback != null && !isCancelled()) {
            // The callback gets all three values unchanged, so it must check the exception and the
            // auth code itself.
            callback.onResult(result.appStartup, result.coverMeta, result.e);
        }
    }

    /**
     * Each field stays null unless it is set: appStartup on a good response, e on an HTTP or parse
     * error, and coverMeta only when a cover was loaded.
     */
    public static class Result {

        AppStartup appStartup = null;

        CoverMeta coverMeta = null;

        Exception e = null;
    }

    public static interface Callback {
        public void onResult(AppStartup startupData, CoverMeta coverMeta, Exception exception);
    }

    /**
     * SimpleDateFormat keeps internal state, and this shared instance is used only in
     * onPostExecute, which runs on the main thread.
     */
    static final SimpleDateFormat formater = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

}
