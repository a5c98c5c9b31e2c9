/*
 * Caches decoded bitmaps in memory and, once initDiskCache has run, as PNG files on disk. diskLock
 * guards the diskReady flag and every file operation, so writes, reads, trims and clears never
 * overlap; the memory LruCache is used outside that lock. close turns the disk level off again
 * until the next initDiskCache.
 */
package com.dormevio.zhiyue.android.utils.bitmap;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v4.app.FragmentManager;
import android.util.LruCache;

import com.dormevio.zhiyue.android.utils.IOUtils;
import com.dormevio.zhiyue.android.utils.Log;
import com.dormevio.zhiyue.android.utils.MD5String;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Comparator;

/**
 * Two-level bitmap cache: decoded bitmaps in memory (an LRU bounded by bytes) and files in
 * diskCacheDir, each named hashKeyForDisk(key) + ".0". The downloaded originals that the fetcher
 * keeps under their URL share the directory, so trimming and clearing cover them too.
 */
public class ImageCache {

	private static final String TAG = "ImageCache";

	public static class ImageCacheParams {
		public File diskCacheDir;
		/**
		 * By default, 5 MB of memory and 10 MB of disk, both counted in bytes.
		 */
		public int memCacheSize = 5 * 1024 * 1024;
		public long diskCacheSize = 10 * 1024 * 1024;

		public ImageCacheParams(File diskCacheDir) {
			this.diskCacheDir = diskCacheDir;
		}

		/**
		 * Memory cache size as a share of the app's memory class, e.g. 0.5 of 64 MB gives 32 MB.
		 */
		public void setMemCacheSizePercent(Context context, float percent) {
			ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
			// The result is in bytes, the unit the memory cache measures bitmaps in.
			memCacheSize = Math.round(percent * am.getMemoryClass() * 1024 * 1024);
		}
	}

	final ImageCacheParams params;
	final LruCache<String, Bitmap> memoryCache;
	final Object diskLock = new Object();
	/**
	 * While false, disk reads return null and writes keep the bitmap in memory only.
	 */
	boolean diskReady = false;

	public ImageCache(ImageCacheParams params) {
		this.params = params;
		memoryCache = new LruCache<String, Bitmap>(params.memCacheSize) {
			@Override
			protected int sizeOf(String key, Bitmap bitmap) {
				return bitmap.getByteCount();
			}
		};
	}

	/**
	 * Each worker gets its own cache built from the params; nothing is retained in the fragment
	 * manager.
	 */
	public static ImageCache findOrCreateCache(FragmentManager fragmentManager, ImageCacheParams params) {
		return new ImageCache(params);
	}

	public void initDiskCache() {
		synchronized (diskLock) {
			params.diskCacheDir.mkdirs();
			diskReady = true;
			// Trimming right away brings a directory left larger than diskCacheSize back within
			// the limit.
			trimDisk();
		}
	}

	public void addBitmapToCache(String key, Bitmap bitmap) {
		if (key == null || bitmap == null)
			return;
		memoryCache.put(key, bitmap);
		synchronized (diskLock) {
			if (!diskReady)
				return;
			File file = diskFile(key);
			// An existing file is kept as it is. So when the key is a URL the fetcher already
			// downloaded here, that original file stays in place.
			if (file.exists())
				return;
			// Writing to a temporary file and then renaming it means a reader never decodes a
			// half-written PNG.
			File tmp = new File(file.getPath() + ".tmp");
			OutputStream out = null;
			try {
				out = new FileOutputStream(tmp);
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
				out.close();
				out = null;
				tmp.renameTo(file);
			} catch (IOException e) {
				Log.e(TAG, e);
			} finally {
				IOUtils.closeQuietly(out);
				// After a successful rename the temporary file no longer exists, so this only
				// removes what a failed write left behind.
				tmp.delete();
			}
		}
	}

	public Bitmap getBitmapFromMemCache(String key) {
		return memoryCache.get(key);
	}

	public Bitmap getBitmapFromDiskCache(String key) {
		synchronized (diskLock) {
			if (!diskReady)
				return null;
			File file = diskFile(key);
			// The file is decoded at full size, not sampled.
			return file.exists() ? BitmapFactory.decodeFile(file.getPath()) : null;
		}
	}

	/**
	 * Empties the memory cache and deletes every file in the disk cache directory.
	 */
	public void clearCache() {
		memoryCache.evictAll();
		synchronized (diskLock) {
			File[] files = params.diskCacheDir.listFiles();
			if (files != null)
				for (File f : files)
					f.delete();
		}
	}

	/**
	 * Deletes the least recently written files until the directory fits diskCacheSize.
	 */
	public void flush() {
		synchronized (diskLock) {
			if (diskReady)
				trimDisk();
		}
	}

	public void close() {
		flush();
		synchronized (diskLock) {
			diskReady = false;
		}
	}

	/**
	 * Callers hold diskLock.
	 */
	private void trimDisk() {
		File[] files = params.diskCacheDir.listFiles();
		if (files == null)
			return;
		long total = 0;
		// Every file in the directory counts, including temporary files and fetched originals.
		for (File f : files)
			total += f.length();
		if (total <= params.diskCacheSize)
			return;
		// The oldest files by lastModified go first. For example, with a 10 MB limit and three 4
		// MB files, the oldest is deleted and 8 MB remain.
		Arrays.sort(files, new Comparator<File>() {
			@Override
			public int compare(File a, File b) {
				return Long.compare(a.lastModified(), b.lastModified());
			}
		});
		for (int i = 0; i < files.length && total > params.diskCacheSize; i++) {
			total -= files[i].length();
			files[i].delete();
		}
	}

	private File diskFile(String key) {
		return new File(params.diskCacheDir, hashKeyForDisk(key) + ".0");
	}

	/**
	 * The MD5 of the key in lower-case hex, safe as a file name.
	 */
	public static String hashKeyForDisk(String key) {
		return MD5String.getMD5(key);
	}

	/**
	 * A directory under the external cache when there is one, otherwise under the internal cache.
	 */
	public static File getDiskCacheDir(Context context, String uniqueName) {
		File cache = context.getExternalCacheDir();
		// getExternalCacheDir gives null when external storage is unavailable.
		if (cache == null)
			cache = context.getCacheDir();
		File dir = new File(cache, uniqueName);
		dir.mkdirs();
		return dir;
	}
}
