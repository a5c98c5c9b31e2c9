/*
 * Tracks which image urls are still in flight, so a screen can drop pending downloads when it
 * leaves. Each url is added before its request starts and removed when the fetcher reports back,
 * whether or not the download succeeded.
 */
package com.dormevio.zhiyue.android.view.activity.article;

import com.dormevio.zhiyue.android.utils.Log;
import com.dormevio.zhiyue.android.utils.bitmap.ImageWorker;
import com.dormevio.zhiyue.android.utils.bitmap.ZhiyueScopedImageFetcher;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/**
 * Downloads an article's images to local files through the scoped image fetcher and reports each
 * one; cancelAll stops the ones still pending (they report failure).
 */
public class ArticleImageLoader {

	static final String TAG = "ArticleImageLoader";

	public static interface Callback {
		public void finished(boolean success, String url, File localFile);
	}

	final ZhiyueScopedImageFetcher imageFetcher;

	/** urls still downloading */
	final HashSet<String> loading = new HashSet<String>();

	public ArticleImageLoader(ZhiyueScopedImageFetcher imageFetcher) {
		this.imageFetcher = imageFetcher;
	}

	public void load(List<String> imageUrls, final Callback callback) {
		for (String url : imageUrls) {
			Log.d(TAG, "load " + url);
			// Added before the request starts so cancelAll sees it even if it has not finished;
			// duplicate urls share one set entry, and the first report removes it.
			loading.add(url);
			imageFetcher.loadImageToLocal(url, new ImageWorker.Download2LocalCallback() {
				@Override
				public void handle(boolean success, String url, File file) {
					loading.remove(url);
					callback.finished(success, url, file);
				}
			});
		}
	}

	public void cancelAll() {
		// The set is copied into a list before it is cleared, so the fetcher gets every pending
		// url and later reports for them find nothing left to remove.
		imageFetcher.cancelLoad2Local(new ArrayList<String>(loading), false);
		loading.clear();
	}
}
