/*
 * Wraps a ZhiyueImageFetcher so a group of image requests can be cancelled together. Loads that
 * use the built-in Callback record their query in a set when it is created and drop it once handle
 * reports a result. setExitTasksEarly then sets the cancel flag on every recorded query, which the
 * worker checks before reading the disk cache, before processing and before delivering. Loads
 * given a caller's own callback, and all download requests, pass straight through untracked.
 */
package com.dormevio.zhiyue.android.utils.bitmap;

import android.graphics.Bitmap;
import android.widget.ImageView;

import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;

public class ZhiyueScopedImageFetcher {

	final ZhiyueImageFetcher zhiyueImageFetcher;
	final ScopedTaskController scopedTaskController;

	/**
	 * Holds only queries still awaiting a result. A cancelled query never reaches handle, so it
	 * stays here, and a later setExitTasksEarly(false) clears its flag again.
	 */
	HashSet<ImageWorker.ImageQuery> queries = new HashSet<>();

	Callback callback = new Callback();

	public ZhiyueScopedImageFetcher(ZhiyueImageFetcher zhiyueImageFetcher) {
		this.zhiyueImageFetcher = zhiyueImageFetcher;
		this.scopedTaskController = new ScopedTaskController();
		this.zhiyueImageFetcher.setScopedTaskController(scopedTaskController);
	}

	public ImageCache.ImageCacheParams imageCacheParams() {
		return zhiyueImageFetcher.imageCacheParams();
	}
	
	/**
	 * Passing true stops tracked queries from loading further and from updating views or
	 * callbacks; passing false clears the flag.
	 */
	public void setExitTasksEarly(boolean cancel) {
		for (Iterator<ImageWorker.ImageQuery> itr = queries.iterator(); itr.hasNext();) {
			ImageWorker.ImageQuery query = itr.next();
			query.setCancel(cancel);
		}
	}


	public void flushCache() {
		zhiyueImageFetcher.flushCache();
	}

	public boolean loadImage(String url, ImageWorker.ImageQuery.Callback callback) {
		return zhiyueImageFetcher.loadImage(url, callback);
	}

	public boolean loadImageByUrl(String url, ImageView imageView,
			ImageWorker.ImageQuery.Callback callback) {
		return zhiyueImageFetcher.loadImageByUrl(url, imageView, callback);
	}

	public void loadImageToLocal(String url) {
		zhiyueImageFetcher.load2Local(url);
	}

	public void loadImageToLocal(String url, ImageWorker.Download2LocalCallback callback) {
		zhiyueImageFetcher.load2Local(url, callback);
	}

	public void cancelLoad2Local(String url, boolean mask) {
		zhiyueImageFetcher.cancelLoad2Local(url, mask);
	}
	
	public void cancelLoad2Local(Collection<String> urls, boolean mask) {
		zhiyueImageFetcher.cancelLoad2Local(urls, mask);
	}

	public boolean loadImage(String imageId, int width, int height,
			ImageView imageView) {
		// Passes the tracking callback, so this load joins the set.
		return zhiyueImageFetcher.loadImage(imageId, width, height,
				imageView, callback);
	}

	public boolean loadImage(String imageId, int width, int height,
			ImageView imageView, Bitmap loadingBitmap) {
		return zhiyueImageFetcher.loadImage(imageId, width, height,
				imageView, loadingBitmap, callback);
	}

	public boolean loadImage(String imageId, int width, int height,
			ImageView imageView, final ImageWorker.ImageQuery.Callback callback) {
		// The caller's callback replaces the tracking one, so setExitTasksEarly cannot reach this
		// query.
		return zhiyueImageFetcher.loadImage(imageId, width, height,
				imageView, callback);
	}

	public boolean loadImage(String imageId, ImageView imageView) {
		return loadImage(imageId, imageView.getMeasuredWidth(),
				imageView.getMeasuredHeight(), imageView);
	}

	private class Callback extends ImageWorker.ImageQuery.Callback {
		@Override
		public void onCreateQuery(ImageWorker.ImageQuery query) {
			// Called from the ImageQuery constructor before loading starts, so even a memory-cache
			// hit is added and then removed within the same loadImage call.
			queries.add(query);
		}

		@Override
		public void handle(ImageWorker.ImageQuery query, Bitmap bitmap) {
			// Also receives null results, so failed queries and queries already loading in the
			// same view leave the set too.
			queries.remove(query);
		}

	}

}
