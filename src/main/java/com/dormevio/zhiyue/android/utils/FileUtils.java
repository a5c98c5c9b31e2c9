/*
 * Reads, writes and copies files and measures their size, with IOUtils doing the stream copying
 * and the quiet closing. Every writer goes through openOutput, which creates missing parent
 * directories first. Each stream is closed in a finally block, so it is released even when a read
 * or write throws.
 */
package com.dormevio.zhiyue.android.utils;

import android.graphics.Bitmap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * File helpers. Text is read and written as UTF-8; parent directories are created on write.
 */
public class FileUtils {

	public static String readFileToString(File file) throws IOException {
		InputStream in = new FileInputStream(file);
		try {
			return IOUtils.toString(in, "UTF-8");
		} finally {
			IOUtils.closeQuietly(in);
		}
	}

	public static void writeStringToFile(String content, File file) throws IOException {
		OutputStream out = openOutput(file);
		try {
			out.write(content.getBytes("UTF-8"));
		} finally {
			IOUtils.closeQuietly(out);
		}
	}

	public static void copyFile(File src, File dest) throws IOException {
		InputStream in = new FileInputStream(src);
		try {
			// The destination is opened only after the source has opened, so a missing source
			// throws before dest or its directories are created.
			OutputStream out = openOutput(dest);
			try {
				IOUtils.copy(in, out);
			} finally {
				IOUtils.closeQuietly(out);
			}
		} finally {
			IOUtils.closeQuietly(in);
		}
	}

	/** Writes the bitmap as a JPEG of quality 90. */
	public static void writeBitmapToFile(Bitmap bitmap, File file) throws IOException {
		OutputStream out = openOutput(file);
		try {
			// compress reports failure through its return value. Turning that into an IOException
			// lets callers handle it like a write error, though the file opened above is left in
			// place.
			if (!bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out))
				throw new IOException("compress failed: " + file);
		} finally {
			IOUtils.closeQuietly(out);
		}
	}

	/** Total size in bytes of a file or of all files under a directory. */
	public static long sizeOf(File file) {
		if (file == null || !file.exists())
			return 0;
		File[] children = file.listFiles();
		// listFiles gives null for a plain file, so a plain file counts its own length, while a
		// directory adds up its children recursively.
		if (children == null)
			return file.length();
		long size = 0;
		for (File child : children)
			size += sizeOf(child);
		return size;
	}

	private static OutputStream openOutput(File file) throws IOException {
		File parent = file.getParentFile();
		if (parent != null && !parent.exists())
			parent.mkdirs();
		return new FileOutputStream(file);
	}
}
