/*
 * Starts the InternalBrowser activity with a URL, a title and two display flags, and reads those
 * extras back on the activity side. All four launch methods go through buildIntent; the overloads
 * without enableNavFooter pass false for it, and startForResult also fixes scale to false and
 * sends no query parameter.
 */
package com.dormevio.zhiyue.android.view.activity.factory;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.dormevio.zhiyue.android.view.activity.InternalBrowser;

public class InternalBrowserFactory {

    private static final String KEY_URL = "url";
    private static final String KEY_TITLE = "title";
    private static final String KEY_SCALE = "scale";
    private static final String KEY_ENABLE_FOOTER = "enable_footer";

    public static void start(Context context, String title, String url, boolean scale) {
        context.startActivity(buildIntent(context, title, url, scale, false, null));
    }

    public static void start(Context context, String title, String url, boolean scale, String param) {
        context.startActivity(buildIntent(context, title, url, scale, false, param));
    }

    public static void start(Context context, String title, String url, boolean scale, boolean enableNavFooter, String param) {
        context.startActivity(buildIntent(context, title, url, scale, enableNavFooter, param));
    }

    public static void startForResult(Activity activity, String title, String url, int requestCode) {
        activity.startActivityForResult(buildIntent(activity, title, url, false, false, null), requestCode);
    }

    public static String getInputUrl(Intent intent) {
        return intent.getStringExtra(KEY_URL);
    }

    public static String getInputTitle(Intent intent) {
        return intent.getStringExtra(KEY_TITLE);
    }

    public static boolean getInputScale(Intent intent) {
        // A missing scale or footer flag reads as false, the same value the shorter start
        // overloads send.
        return intent.getBooleanExtra(KEY_SCALE, false);
    }

    public static boolean getInputEnableFooter(Intent intent) {
        return intent.getBooleanExtra(KEY_ENABLE_FOOTER, false);
    }

    // Appends param to the url's query string
    private static Intent buildIntent(Context context, String title, String url, boolean scale, boolean enableFooter, String param) {
        if (param != null) {
            // For example url "/a" with param "k=v" becomes "/a?k=v", while "/a?p=1" becomes
            // "/a?p=1&k=v"; param is appended exactly as given, and url must be non-null whenever
            // param is.
            url = url.contains("?") ? url + "&" + param : url + "?" + param;
        }
        Intent intent = new Intent(context, InternalBrowser.class);
        intent.putExtra(KEY_URL, url);
        intent.putExtra(KEY_TITLE, title);
        intent.putExtra(KEY_SCALE, scale);
        intent.putExtra(KEY_ENABLE_FOOTER, enableFooter);
        return intent;
    }
}
