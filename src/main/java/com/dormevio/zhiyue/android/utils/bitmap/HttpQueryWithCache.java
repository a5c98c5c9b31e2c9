/*
 * Maps each URL to a file and fills it on demand. query returns the file when it is present and
 * otherwise downloads it; download writes through the Downloader into a temporary file per thread.
 * setDownloader must be called before any download.
 */
package com.dormevio.zhiyue.android.utils.bitmap;

import android.content.Context;

import com.dormevio.zhiyue.android.utils.IOUtils;
import com.dormevio.zhiyue.android.utils.Log;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Keeps downloaded URLs as files, named as the image cache names its entries
 * (hashKeyForDisk(url) + ".0"), and fetches a missing one through the Downloader.
 */
public class HttpQueryWithCache {

	private static final String TAG = "HttpQueryWithCache";

	File cacheDir;
	Downloader downloader;

	/**
	 * Starts with the "http" cache directory; ImageFetcher.init moves it into the image cache's.
	 */
	public HttpQueryWithCache(Context context) {
		cacheDir = ImageCache.getDiskCacheDir(context, "http");
	}

	public void setDownloader(Downloader downloader) {
		this.downloader = downloader;
	}

	public void setCacheDir(File cacheDir) {
		this.cacheDir = cacheDir;
	}

	public File getCacheFile(String url) {
		return new File(cacheDir, ImageCache.hashKeyForDisk(url) + ".0");
	}

	/**
	 * The cached file of the url, downloaded first when missing; null when the download fails.
	 */
	public File query(String url) {
		File file = getCacheFile(url);
		// An existing file is returned as it is, with no check of its age or content.
		if (file.exists() || download(url))
			return file;
		return null;
	}

	/**
	 * Downloads into a temporary file that is renamed into place only when complete, so a failed
	 * or concurrent download never leaves a partial cache file.
	 */
	public boolean download(String url) {
		File file = getCacheFile(url);
		cacheDir.mkdirs();
		// The thread id in the temporary name keeps two threads fetching the same URL from writing
		// into one file.
		File tmp = new File(cacheDir, file.getName() + "." + Thread.currentThread().getId() + ".tmp");
		boolean ok = false;
		OutputStream out = null;
		try {
			out = new BufferedOutputStream(new FileOutputStream(tmp));
			ok = downloader.downloadUrlToStream(url, out);
			// Closing before the rename flushes the buffered bytes. Setting out to null afterwards
			// keeps the finally block from closing it a second time.
			out.close();
			out = null;
			ok = ok && tmp.renameTo(file);
		} catch (IOException e) {
			Log.e(TAG, e);
			ok = false;
		} finally {
			IOUtils.closeQuietly(out);
			// A failed download, close or rename removes the temporary file.
			if (!ok)
				tmp.delete();
		}
		Log.d(TAG, "download " + url + (ok ? " ok" : " failed"));
		return ok;
	}
}
