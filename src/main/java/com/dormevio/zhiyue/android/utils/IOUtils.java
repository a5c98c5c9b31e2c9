/*
 * Copies streams in 8 KB chunks, reads a whole stream into a string, and closes streams without
 * throwing. Neither copy nor toString closes the streams it is given.
 */
package com.dormevio.zhiyue.android.utils;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Stream helpers.
 */
public class IOUtils {

	public static String toString(InputStream input, String encoding) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		copy(input, out);
		// All bytes are decoded at once, so a multi-byte character split across two reads is not
		// broken.
		return out.toString(encoding);
	}

	/** Copies all bytes and returns their number. */
	public static long copy(InputStream input, OutputStream output) throws IOException {
		byte[] buffer = new byte[8192];
		long count = 0;
		int n;
		while ((n = input.read(buffer)) != -1) {
			output.write(buffer, 0, n);
			count += n;
		}
		return count;
	}

	public static void closeQuietly(Closeable closeable) {
		if (closeable == null)
			return;
		try {
			closeable.close();
		} catch (IOException e) {
		}
	}
}
