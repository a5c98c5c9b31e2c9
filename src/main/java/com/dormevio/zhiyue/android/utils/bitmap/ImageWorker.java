/*
 * Loads bitmaps into image views away from the main thread, using a memory cache, then a disk
 * cache, then a subclass hook, and separately downloads images to local files. loadImage first
 * checks the memory cache under the query's string form. On a miss it puts an AsyncDrawable into
 * the view, holding the placeholder and a weak reference to a BitmapWorkerTask, so a later call
 * for the same view can find, keep or cancel that task. The task reads the disk cache, falls back
 * to processBitmap and stores the result, then on completion hands it to the view, the callback
 * and other views waiting on an equal query. Download requests are grouped by URL, and cache
 * maintenance runs on CacheAsyncTask.
 */
package com.dormevio.zhiyue.android.utils.bitmap;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.Handler;
import android.support.v4.app.FragmentManager;
import android.widget.ImageView;

import com.dormevio.zhiyue.android.utils.Log;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.Collection;
import java.util.List;

public abstract class ImageWorker {

	/**
	 * Receives the outcome of a load2Local request; file is the path derived from the URL, passed
	 * whether or not the download succeeded.
	 */
	public interface Download2LocalCallback {
		void handle(boolean success, String url, File file);
	}

	/**
	 * Equality uses url, reqHeight and reqWidth only, so two queries with different callbacks or
	 * placeholders still count as the same work.
	 */
	public static class ImageQuery {

		/**
		 * handle gets the bitmap, or null when nothing could be produced or when an equal query is
		 * already loading into the same view.
		 */
		public abstract static class Callback {

			public void onCreateQuery(ImageQuery query) {
			}

			public void onClearCache() {
			}

			public abstract void handle(ImageQuery query, Bitmap bitmap);
		}

		/**
		 * Each query gets its own controller by default; installing a shared one lets a single
		 * setCancel flag stop several queries, because isCancelled reads it.
		 */
		ScopedTaskController scopedTaskController = new ScopedTaskController();

		final String url;
		final int reqHeight;
		final int reqWidth;
		final Callback callback;
		Bitmap loadingBitmap;

		public ImageQuery(String url, int reqHeight, int reqWidth,
				Callback callback) {
			this.url = url;
			this.reqHeight = reqHeight;
			this.reqWidth = reqWidth;
			this.callback = callback;
			// Runs after all fields are set, so onCreateQuery sees a complete query.
			if (callback != null)
				callback.onCreateQuery(this);
		}

		/**
		 * Unlike the four-argument constructor, this one does not call callback.onCreateQuery.
		 */
		public ImageQuery(String url, int reqHeight, int reqWidth,
				Callback callback, Bitmap loadingBitmap) {
			this.url = url;
			this.reqHeight = reqHeight;
			this.reqWidth = reqWidth;
			this.callback = callback;
			this.loadingBitmap = loadingBitmap;
		}

		@Override
		public boolean equals(Object obj) {
			ImageQuery other = (ImageQuery) obj;
			return (url.equals(other.getUrl()))
					&& (reqHeight == other.getReqHeight())
					&& (reqWidth == other.getReqWidth());
		}

		public ScopedTaskController getScopedTaskController() {
			return scopedTaskController;
		}

		public void setScopedTaskController(
				ScopedTaskController scopedTaskController) {
			this.scopedTaskController = scopedTaskController;
		}

		public Bitmap getLoadingBitmap() {
			return loadingBitmap;
		}

		public void setLoadingBitmap(Bitmap loadingBitmap) {
			this.loadingBitmap = loadingBitmap;
		}

		public final boolean isCancelled() {
			return scopedTaskController.isCancelled();
		}

		public void setCancel(boolean cancel) {
			scopedTaskController.setCancel(cancel);
		}

		public Callback getCallback() {
			return callback;
		}

		public String getUrl() {
			return url;
		}

		public int getReqHeight() {
			return reqHeight;
		}

		public int getReqWidth() {
			return reqWidth;
		}

		@Override
		public String toString() {
			// Serves as the memory and disk cache key, height first: reqHeight 200, reqWidth 100
			// and url u give 200x100, a tab, then u.
			return reqHeight + "x" + reqWidth + "\t" + url;
		}

	}

	private static final String TAG = "ImageWorker";
	private static final int FADE_IN_TIME = 200;

	/**
	 * Set by addImageCache; getLocalFileName reads diskCacheDir from it, so load2Local needs
	 * addImageCache to have run first.
	 */
	private ImageCache.ImageCacheParams mImageCacheParams;
	private Bitmap mLoadingBitmap;
	private boolean mFadeInBitmap = true;

	/**
	 * Views registered under their query while its task runs, so a finished task can fill every
	 * view still waiting on an equal query.
	 */
	MultiImageQueryController multiQueryController = new MultiImageQueryController();

	/**
	 * Download tasks keyed by URL; remove hands back every task for that URL so each callback can
	 * be told the outcome.
	 */
	MultiQueryController<String, Download2LocalTask> multiUrlQueryController = new MultiQueryController<>();
	protected Resources mResources;

	private static final int MESSAGE_CLEAR = 0;
	private static final int MESSAGE_INIT_DISK_CACHE = 1;
	private static final int MESSAGE_FLUSH = 2;
	private static final int MESSAGE_CLOSE = 3;

	/**
	 * Guarded by mPauseWorkLock; while true, worker tasks wait before touching any cache.
	 */
	protected boolean mPauseWork = false;
	private final Object mPauseWorkLock = new Object();
	private ImageCache mImageCache;

	protected ImageWorker(Context context) {
		mResources = context.getResources();
	}

	public void setScopedTaskController(ScopedTaskController controller) {
	}

	/**
	 * 设置正在加载时候的默认图片位图。
	 * 
	 * @param bitmap
	 */
	public void setLoadingImage(Bitmap bitmap) {
		mLoadingBitmap = bitmap;
	}

	/**
	 * 设置正在加载时候的默认图片资源id。
	 * 
	 * @param resId
	 *            资源ID
	 */
	public void setLoadingImage(int resId) {
		mLoadingBitmap = BitmapFactory.decodeResource(mResources, resId);
	}

	/**
	 * 设置缓存参数，并在后台初始化磁盘缓存
	 * 
	 * @param fragmentManager
	 * @param cacheParams
	 *            The cache parameters to use for the image cache.
	 */
	protected void addImageCache(FragmentManager fragmentManager,
			ImageCache.ImageCacheParams cacheParams) {
		mImageCacheParams = cacheParams;
		setImageCache(ImageCache.findOrCreateCache(fragmentManager,
				mImageCacheParams));
		// Disk cache setup is queued on a background task, so this returns without doing disk I/O.
		new CacheAsyncTask().execute(MESSAGE_INIT_DISK_CACHE);
	}

	public ImageCache.ImageCacheParams imageCacheParams() {
		return mImageCacheParams;
	}

	protected void addImageCache(ImageCache.ImageCacheParams cacheParams) {
		this.addImageCache(null, cacheParams);
	}

	/**
	 * Sets the image cache object to use with the {@link ImageWorker}. You can
	 * retain the cache across device configuration changes such as orientation
	 * by keeping the same ImageCache object.
	 * 设置缓存对象
	 * 
	 * @param imageCache
	 */
	public void setImageCache(ImageCache imageCache) {
		mImageCache = imageCache;
	}

	/**
	 * 设置是否有从无到有的渐变效果。 the
	 * {@code TransitionDrawable}初始化的时候有一个透明的drawable和实际显示的BitmapDrawable
	 * 
	 * @param fadeIn
	 *            如果绑定动画的应该true ，false立即显示bitmap。
	 */
	public void setImageFadeIn(boolean fadeIn) {
		mFadeInBitmap = fadeIn;
	}

	public void load2Local(String url) {
		load2Local(url, null);
	}

	public void cancelLoad2Local(Collection<String> urls, boolean mask) {
		// Each URL is handled on its own; a URL with no pending tasks is skipped.
		for (String url : urls) {
			cancelLoad2Local(url, mask);
		}
	}

	/**
	 * Removes every pending download for url and calls each callback at once, with mask as the
	 * success flag. The tasks keep running; when they finish they report to nothing unless new
	 * requests for the URL were registered in the meantime.
	 */
	public void cancelLoad2Local(String url, boolean mask) {
		List<Download2LocalTask> removeTasks = multiUrlQueryController.remove(url);
		if (removeTasks != null) {
			for (Download2LocalTask task : removeTasks) {
				final Download2LocalCallback callback = task.getCallback();
				if (callback != null) {
					callback.handle(mask, task.getUrl(), getLocalFileName(task.getUrl()));
				}
			}
		}
	}

	private static void asyncCallback(
			final Download2LocalCallback callback, final boolean success,
			final String url, final File localFile) {
		if(callback == null) {
			return;
		}
		
		// A new Handler binds to the calling thread's Looper, so the callback runs later on that
		// thread, after load2Local has returned.
		new Handler().post(new Runnable() {
			
			@Override
			public void run() {
				if (callback != null) {
					callback.handle(success, url, localFile);
				}
			}
		});
	}

	private File getLocalFileName(String url) {
		// Derived only from the URL, so all requests for one URL share the same file.
		String key = ImageCache.hashKeyForDisk(url);
		return new File(mImageCacheParams.diskCacheDir, File.separator + key
				+ ".0");
	}

	public void load2Local(String url,
			final Download2LocalCallback callback) {
		File localFile = getLocalFileName(url);
		// An existing file is reported as success without starting a task.
		if (localFile.exists()) {
			Log.d(TAG, "image exist " + localFile.getAbsolutePath() + ", url = "
					+ url);
			asyncCallback(callback, true, url, localFile);
		} else {
			Log.d(TAG, "image not exist " + localFile.getAbsolutePath() + ", url = "
					+ url);
			Download2LocalTask download2LocalTask = new Download2LocalTask(url,
					callback);
			// Registered before execute so completion finds its entry. A second call for the same
			// URL while the first is running starts another task, and whichever finishes first
			// reports its result to both callbacks.
			multiUrlQueryController.add(url, download2LocalTask);
			download2LocalTask.execute(new Void[] {});
		}
	}

	/**
	 * 通过ImageQuery显示图片 异步从缓存里处理图片。
	 * 
	 * @param query
	 * @param imageView
	 */
	public boolean loadImage(ImageQuery query, ImageView imageView) {
		// Returns true only on a memory-cache hit, when the view and callback already have the
		// bitmap; false means the result arrives later, or never for a null query.
		boolean found = false;
		if (query == null) {
			return found;
		}

		Log.d(TAG, "loadImage url = " + query.getUrl());
		// True when the view has no task, or has one for a different query, which is then
		// cancelled. False when an equal query is already loading into this view; then no new task
		// starts and the callback gets null at once.
		if (cancelPotentialWork(query, imageView)) {
			final String dataString = query.toString();
			Bitmap bitmap = null;
			if (mImageCache != null) {
				// Without an image cache every request goes to a worker task.
				bitmap = mImageCache.getBitmapFromMemCache(dataString);
			}
			if (bitmap != null) {
				Log.d(TAG, "memcache hit = " + query.getUrl());
				if (imageView != null) {
					imageView.setImageBitmap(bitmap);
				}
				if (query.getCallback() != null) {
					query.getCallback().handle(query, bitmap);
				}
				found = true;
			} else {
				Log.d(TAG, "memcache not hit = " + query.getUrl());
				final BitmapWorkerTask task = new BitmapWorkerTask(query,
						imageView);
				// A placeholder set on the query overrides the worker-wide one.
				Bitmap loadingBitmap = (query.getLoadingBitmap() == null) ? mLoadingBitmap
						: query.getLoadingBitmap();
				// The view now reaches the task through this drawable, which is how
				// cancelPotentialWork and getAttachedImageView find it later.
				final AsyncDrawable asyncDrawable = new AsyncDrawable(
						mResources, loadingBitmap, task);
				if (imageView != null) {
					imageView.setImageDrawable(asyncDrawable);
				}

				task.executeOnExecutor(AsyncTask.DUAL_THREAD_EXECUTOR,
						new Void[0]);
				multiQueryController.add(query, imageView);
			}
		} else if (query.getCallback() != null) {
			Log.d(TAG, "query.getCallback() != null");
			query.getCallback().handle(query, null);
		}
		return found;
	}

	public static void cancelWork(ImageView imageView) {
		final BitmapWorkerTask bitmapWorkerTask = getBitmapWorkerTask(imageView);
		if (bitmapWorkerTask != null) {
			bitmapWorkerTask.cancel(true);
		}
	}

	/**
	 * Returns whether the caller should start new work. A view with no AsyncDrawable, or whose
	 * task reference has been cleared, yields true.
	 */
	public static boolean cancelPotentialWork(Object data, ImageView imageView) {
		final BitmapWorkerTask bitmapWorkerTask = getBitmapWorkerTask(imageView);
		if (bitmapWorkerTask != null) {
			final Object bitmapData = bitmapWorkerTask.query;
			if ((bitmapData == null) || (!bitmapData.equals(data))) {
				bitmapWorkerTask.cancel(true);
			} else {
				return false;
			}
		}
		return true;
	}

	private static BitmapWorkerTask getBitmapWorkerTask(ImageView imageView) {
		if (imageView != null) {
			final Drawable drawable = imageView.getDrawable();
			if (drawable instanceof AsyncDrawable) {
				final AsyncDrawable asyncDrawable = (AsyncDrawable) drawable;
				return asyncDrawable.getBitmapWorkerTask();
			}
		}
		return null;
	}

	private void setImageBitmap(ImageView imageView, Bitmap bitmap,
			Bitmap loadingBitmap) {
		// With fading on, the placeholder becomes the view background and the image fades in from
		// transparent over FADE_IN_TIME milliseconds; the background stays set afterwards.
		if (mFadeInBitmap) {
			final TransitionDrawable td = new TransitionDrawable(new Drawable[] {
					new ColorDrawable(Color.TRANSPARENT),
					new BitmapDrawable(mResources, bitmap) });
			imageView.setBackgroundDrawable(new BitmapDrawable(mResources,
					loadingBitmap));
			imageView.setImageDrawable(td);
			td.startTransition(FADE_IN_TIME);
		} else {
			imageView.setImageBitmap(bitmap);
		}
	}

	/**
	 * 根据查询生成图片，由子类实现
	 */
	protected abstract Bitmap processBitmap(ImageQuery query);

	/**
	 * 图片下载到本地的方法，由子类实现
	 */
	protected abstract boolean download2Local(String url);

	protected abstract boolean httpCacheExsit(String url);

	/**
	 * Clearing the flag wakes every worker blocked in the pause loop; setting it only holds
	 * workers that have not yet passed that loop.
	 */
	public void setPauseWork(boolean pauseWork) {
		synchronized (mPauseWorkLock) {
			mPauseWork = pauseWork;
			if (!mPauseWork) {
				mPauseWorkLock.notifyAll();
			}
		}
	}

	protected void initDiskCacheInternal() {
		if (mImageCache != null) {
			mImageCache.initDiskCache();
		}
	}

	protected void clearCacheInternal() {
		if (mImageCache != null) {
			mImageCache.clearCache();
		}
	}

	protected void flushCacheInternal() {
		if (mImageCache != null) {
			mImageCache.flush();
		}
	}

	protected void closeCacheInternal() {
		if (mImageCache != null) {
			mImageCache.close();
			// Cleared so that later loads skip both caches and later cache messages do nothing.
			mImageCache = null;
		}
	}

	public void clearCache() {
		// Runs on a background task; clearCacheDirectly does the same work on the calling thread.
		new CacheAsyncTask().execute(MESSAGE_CLEAR);
	}

	public void flushCache() {
		new CacheAsyncTask().execute(MESSAGE_FLUSH);
	}

	public void closeCache() {
		new CacheAsyncTask().execute(MESSAGE_CLOSE);
	}

	public void clearCacheDirectly() {
		clearCacheInternal();
	}

	protected class CacheAsyncTask extends AsyncTask<Object, Void, Void> {
		@Override
		protected Void doInBackground(Object... params) {
			// params[0] must be one of the MESSAGE_ codes boxed as an Integer; any other code does
			// nothing.
			switch ((Integer) params[0]) {
			case MESSAGE_CLEAR:
				clearCacheInternal();
				break;
			case MESSAGE_INIT_DISK_CACHE:
				initDiskCacheInternal();
				break;
			case MESSAGE_FLUSH:
				flushCacheInternal();
				break;
			case MESSAGE_CLOSE:
				closeCacheInternal();
				break;
			}
			return null;
		}
	}

	private class Download2LocalTask extends AsyncTask<Void, Void, Boolean> {
		final String url;
		final Download2LocalCallback callback;

		public Download2LocalTask(String url, Download2LocalCallback callback) {
			this.url = url;
			this.callback = callback;
		}

		public Download2LocalCallback getCallback() {
			return callback;
		}

		public String getUrl() {
			return url;
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			// A task cancelled before it runs returns false without calling download2Local.
			if (isCancelled()) {
				return false;
			} else {
				return download2Local(url);
			}
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			// Reports result to every callback still registered for url, including callbacks of
			// other tasks for the same URL, and removes them.
			cancelLoad2Local(url, result );
		}

	}

	/**
	 * 异步处理ImageView 支持一个时间内取消任务
	 * 
	 */
	private class BitmapWorkerTask extends AsyncTask<Void, Void, Bitmap> {

		private final ImageQuery query;
		/**
		 * Weak so a pending task does not keep a discarded view alive; null when the query has no
		 * view.
		 */
		private final WeakReference<ImageView> imageViewReference;

		public BitmapWorkerTask(ImageQuery data, ImageView imageView) {
			query = data;
			if (imageView != null) {
				imageViewReference = new WeakReference<ImageView>(imageView);
			} else {
				imageViewReference = null;
			}
		}

		@Override
		protected Bitmap doInBackground(Void... params) {
			final String dataString = query.toString();
			Bitmap bitmap = null;

			// 工作暂停且任务未取消时在此等待
			synchronized (mPauseWorkLock) {
				// The condition is checked again after every wake-up or interrupt, so a cancelled
				// task leaves the loop even while work stays paused.
				while (mPauseWork && !isCancelled()) {
					try {
						mPauseWorkLock.wait();
					} catch (InterruptedException e) {
					}
				}
			}

			// 从磁盘缓存中读取
			if (mImageCache != null && !isCancelled() && !query.isCancelled()) {
				// query.isCancelled reflects the query's ScopedTaskController, so a scope can stop
				// work even though the task itself was never cancelled.
				bitmap = getBitmapFromDiskCache(dataString);
			}

			// 如果我们没有找到图片，处理图片大小并且写到缓存中
			if (bitmap == null && !isCancelled() && !query.isCancelled()
			) {
				// Any exception from processBitmap leaves bitmap null, which the callback then
				// receives as a failure.
				bitmap = processBitMapWrapper(query);
			}

			// 将处理后的图片加入到缓存
			if (bitmap != null && mImageCache != null) {
				// Runs even if cancellation happened during processing, so a finished bitmap is
				// still cached.
				addBitmapToCache(dataString, bitmap);
			}

			return bitmap;
		}

		private Bitmap processBitMapWrapper(final ImageQuery query) {
			Bitmap ret = null;
			try {
				ret = processBitmap(query);
			} catch (Exception e) {
			}
			return ret;
		}

		private void addBitmapToCache(final String dataString, Bitmap bitmap) {
			try {
				mImageCache.addBitmapToCache(dataString, bitmap);
			} catch (Exception e) {
			}
		}

		private Bitmap getBitmapFromDiskCache(final String dataString) {
			Bitmap ret = null;
			try {
				ret = mImageCache.getBitmapFromDiskCache(dataString);
			} catch (Exception e) {
			}
			return ret;
		}

		@Override
		protected void onPostExecute(Bitmap bitmap) {
			// 把结果交给等待相同查询的其他ImageView的任务
			if (bitmap != null) {
				// Each view still waiting on an equal query gets the bitmap through its own task,
				// which is then cancelled so it does not deliver a second time. A view reused for
				// another query keeps its new task. With a null result, waiting views rely on their
				// own tasks.
				List<ImageView> waitingViews = multiQueryController.remove(query);
				if (waitingViews != null) {
					for (ImageView imageView : waitingViews) {
						if (imageView != null) {

							final BitmapWorkerTask bitmapWorkerTask = getBitmapWorkerTask(imageView);
							if (bitmapWorkerTask != null && !bitmapWorkerTask.isCancelled()
									&& query.equals(bitmapWorkerTask.query)) {
								bitmapWorkerTask.onPostExecute(bitmap);
								bitmapWorkerTask.cancel(true);
							}
						}
					}
				}
			}

			// Cancelling either the task or its query suppresses both the view update and the
			// callback.
			if (isCancelled() || query.isCancelled()) {
				Log.d(TAG, "query canceld, bitmap set null");
				bitmap = null;
			}

			if (!(isCancelled() || query.isCancelled())) {
				final ImageView imageView = getAttachedImageView();
				// The view is updated only if its drawable still points at this task, so a view
				// reused for another query is left alone. The callback still runs, with null on
				// failure.
				if (bitmap != null && imageView != null) {
					Bitmap loadingBitmap = (query.getLoadingBitmap() == null) ? mLoadingBitmap
							: query.getLoadingBitmap();
					setImageBitmap(imageView, bitmap, loadingBitmap);
				}
				
				if(query.getCallback() != null) {
					query.getCallback().handle(query, bitmap);
				}
			}

		}

		@Override
		protected void onCancelled(Bitmap bitmap) {
			super.onCancelled(bitmap);
			// Wakes every thread waiting in the pause loop so each one re-checks its own
			// condition.
			synchronized (mPauseWorkLock) {
				mPauseWorkLock.notifyAll();
			}
		}

		private ImageView getAttachedImageView() {
			if (imageViewReference != null) {
				final ImageView imageView = imageViewReference.get();
				final BitmapWorkerTask bitmapWorkerTask = getBitmapWorkerTask(imageView);
				if (this == bitmapWorkerTask) {
					return imageView;
				}
			}
			return null;
		}
	}

	/**
	 * 自定义Drawable可以将引用的任务作为 BitmapWorkerTask
	 */
	private static class AsyncDrawable extends BitmapDrawable {
		/**
		 * Weak so the drawable does not keep a finished or cancelled task alive;
		 * getBitmapWorkerTask then returns null.
		 */
		private final WeakReference<BitmapWorkerTask> bitmapWorkerTaskReference;

		public AsyncDrawable(Resources res, Bitmap bitmap,
				BitmapWorkerTask bitmapWorkerTask) {
			super(res, bitmap);
			bitmapWorkerTaskReference = new WeakReference<BitmapWorkerTask>(
					bitmapWorkerTask);
		}

		public BitmapWorkerTask getBitmapWorkerTask() {
			return bitmapWorkerTaskReference.get();
		}
	}
}
