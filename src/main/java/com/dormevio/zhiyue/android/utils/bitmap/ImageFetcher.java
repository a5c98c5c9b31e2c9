/*
 * Connects the image worker to HttpQueryWithCache: processBitmap fetches or reuses the downloaded
 * file and decodes it, sampled to the requested size.
 */
package com.dormevio.zhiyue.android.utils.bitmap;

import android.content.Context;
import android.graphics.Bitmap;

import java.io.File;

/**
 * Fetches images by URL: the Downloader writes them into the disk cache, and they are then decoded
 * at the size the query asks for.
 */
public class ImageFetcher extends ImageResizer {

	final HttpQueryWithCache httpQuery;

	public ImageFetcher(Context context, HttpQueryWithCache httpQuery) {
		super(context);
		this.httpQuery = httpQuery;
	}

	public void setDownloader(Downloader downloader) {
		httpQuery.setDownloader(downloader);
	}

	/**
	 * Downloads go into the image cache's directory, where load2Local looks for them.
	 */
	public void init(ImageCache.ImageCacheParams cacheParams) {
		// The download directory is switched to the cache directory first, so downloaded originals
		// sit where the image cache trims and clears.
		httpQuery.setCacheDir(cacheParams.diskCacheDir);
		addImageCache(cacheParams);
	}

	@Override
	protected Bitmap processBitmap(ImageQuery query) {
		// This may download on the calling thread; null means the download failed.
		File file = httpQuery.query(query.getUrl());
		if (file == null)
			return null;
		return decodeSampledBitmapFromFile(file.getPath(), query.getReqWidth(), query.getReqHeight());
	}

	@Override
	protected boolean download2Local(String url) {
		return httpQuery.download(url);
	}

	@Override
	protected boolean httpCacheExsit(String url) {
		return httpQuery.getCacheFile(url).exists();
	}
}
