/*
 * Turns the startup result's cover into a CoverMeta and, when it has an image, asks the image
 * fetcher to load that image at the full display width and height. Nothing waits on the fetch:
 * load returns the meta at once, and the picture reaches the fetcher's cache later. A missing
 * cover is reported to the event trace under a key that starts with tracePrefix.
 */
package com.dormevio.zhiyue.android.view.ayncio;

import android.content.Context;
import android.util.DisplayMetrics;

import com.dormevio.zhiyue.android.api.model.meta.AppStartup;
import com.dormevio.zhiyue.android.api.model.meta.CoverBvo;
import com.dormevio.zhiyue.android.model.meta.cover.CoverMeta;
import com.dormevio.zhiyue.android.utils.Log;
import com.dormevio.zhiyue.android.utils.StringUtils;
import com.dormevio.zhiyue.android.utils.bitmap.ZhiyueScopedImageFetcher;
import com.dormevio.zhiyue.android.utils.trace.ZhiyueEventTrace;

/**
 * Takes the cover story out of a startup result and starts fetching its picture at screen size,
 * so the main screen finds it in the image cache. tracePrefix names the caller in the event trace.
 */
public class CoverLoader {

	static final String TAG = "CoverLoader";

	final DisplayMetrics displayMetrics;
	final ZhiyueScopedImageFetcher imageFetcher;
	final Context context;
	final String tracePrefix;

	public CoverLoader(DisplayMetrics displayMetrics, ZhiyueScopedImageFetcher imageFetcher, Context context,
			String tracePrefix) {
		this.displayMetrics = displayMetrics;
		this.imageFetcher = imageFetcher;
		this.context = context;
		this.tracePrefix = tracePrefix;
	}

	/** Null when the startup result has no cover with an id. */
	public CoverMeta load(AppStartup appStartup) {
		CoverBvo cover = appStartup.getCover();
		// A blank id is treated the same as no cover, so callers never get a CoverMeta without an
		// id.
		if (cover == null || StringUtils.isBlank(cover.getId())) {
			ZhiyueEventTrace.startException(context, tracePrefix + "- no cover");
			return null;
		}
		CoverMeta coverMeta = new CoverMeta(cover);
		Log.d(TAG, "cover " + coverMeta.getId() + ", image " + coverMeta.getImageId());
		// A cover with an id but no image id is still returned; only the fetch is skipped.
		if (StringUtils.isNotBlank(coverMeta.getImageId())) {
			imageFetcher.loadImage(coverMeta.getImageId(), displayMetrics.widthPixels, displayMetrics.heightPixels,
					null);
		}
		return coverMeta;
	}
}
