/*
 * Runs the startup work behind the splash screen. It sets up event tracing, fetches startup data
 * through the model and, when the app needs a cover, loads one with CoverLoader. Fetch errors go
 * to event tracing instead of being thrown, and the task returns an empty CoverMeta when no cover
 * was loaded. On the main thread it opens the main screen only if ActivityManager still holds the
 * splash activity, removing it in the same call; otherwise it only logs a timeout.
 */
package com.dormevio.zhiyue.android.view.ayncio;

import android.os.AsyncTask;

import com.dormevio.zhiyue.android.R;
import com.dormevio.zhiyue.android.ZhiyueApplication;
import com.dormevio.zhiyue.android.api.io.exception.DataParserException;
import com.dormevio.zhiyue.android.api.model.meta.AppStartup;
import com.dormevio.zhiyue.android.model.ZhiyueModel;
import com.dormevio.zhiyue.android.model.meta.cover.CoverMeta;
import com.dormevio.zhiyue.android.utils.Log;
import com.dormevio.zhiyue.android.utils.bitmap.ZhiyueScopedImageFetcher;
import com.dormevio.zhiyue.android.utils.trace.ZhiyueEventTrace;
import com.dormevio.zhiyue.android.view.ActivityManager;
import com.dormevio.zhiyue.android.view.activity.ZhiyueActivity;
import com.dormevio.zhiyue.android.view.activity.factory.MainActivityFactory;
import com.dormevio.zhiyue.android.view.activity.factory.SplashActivityFactory;

import org.apache.http.HttpException;

public class SplashInitTask extends AsyncTask<Void, Integer, CoverMeta> {

    static final String TAG = "SplashInitTask";

    final ZhiyueApplication application;

    /**
     * The activity serves as the context for tracing and cover loading, and as the entry looked up
     * in ActivityManager in onPostExecute.
     */
    final ZhiyueActivity context;

    final ZhiyueScopedImageFetcher imageFetcher;

    public SplashInitTask(ZhiyueActivity _context, ZhiyueApplication _application,
            ZhiyueScopedImageFetcher _imageFetcher) {
        this.application = _application;
        this.imageFetcher = _imageFetcher;
        this.context = _context;
    }

    @Override
    protected CoverMeta doInBackground(Void... _voids) {

        // Tracing is set up before the startup request, because that request's failures are
        // reported through it.
        ZhiyueEventTrace.init(context);

        ZhiyueModel model = application.getZhiyueModel();

        Log.d(TAG, "doInBackground");

        // 读取appStartupData
        AppStartup appStartupData = null;
        try {
            appStartupData = model.appStartup(application.appStartupArgs());
            Log.d(TAG, "get startup");
        } catch (HttpException e) {
            ZhiyueEventTrace.startException(context, "appStartup - " + e.getMessage());
        } catch (DataParserException e) {
            ZhiyueEventTrace.startException(context, "appStartup - " + e.getMessage());
        }

        // 读取封面
        CoverMeta coverMeta = null;
        // Cover loading is skipped when startup failed or the task was cancelled in the meantime,
        // which leaves coverMeta null.
        if (appStartupData != null && !isCancelled()) {
            if (application.needCover()) {
                CoverLoader coverLoader = new CoverLoader(application.getDisplayMetrics(), imageFetcher, context, "appStartup ");
                coverMeta = coverLoader.load(appStartupData);
            }
        }

        // An empty CoverMeta replaces null, so onPostExecute and the main screen always receive an
        // object.
        return coverMeta == null ? new CoverMeta() : coverMeta;
    }

    @Override
    protected void onPostExecute(CoverMeta coverOrFeed) {

        Log.d(TAG, "onPostExecute");

        super.onPostExecute(coverOrFeed);

        // The splash is checked and removed from ActivityManager in a single call. When it is no
        // longer held, this method only logs and starts nothing.
        if (ActivityManager.getInstance().containAndRemove(context)) {

            Log.d(TAG, "Start successfull");

            // The splash is finished before the main screen starts, and the fade transition is
            // then applied on the splash activity.
            context.finish();
            // The article JSON and the draft are read from the splash's launching intent and
            // forwarded to the main screen with the cover and the app type.
            MainActivityFactory.supperStart(context, application, coverOrFeed, application.getAppType(), SplashActivityFactory.getArticleJson(context.getIntent()), SplashActivityFactory.getDraft(context.getIntent()));
            context.overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
        } else {
            Log.d(TAG, "Splash Init Task timeout");
        }
    }

}
