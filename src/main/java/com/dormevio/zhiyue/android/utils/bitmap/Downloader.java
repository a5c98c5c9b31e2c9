/*
 * HttpQueryWithCache.download passes it a temporary file's stream and keeps that file only when it
 * returns true.
 */
package com.dormevio.zhiyue.android.utils.bitmap;

import java.io.OutputStream;

/**
 * Writes the body of a URL into a stream; true when the whole body was written.
 */
public interface Downloader {

	boolean downloadUrlToStream(String urlString, OutputStream outputStream);
}
