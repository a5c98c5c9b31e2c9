/*
 * Maps each key to a file in the config's root directory and reads or writes that file's whole
 * text. Both methods are synchronized on the instance, so two threads using the same storage never
 * overlap on a read and a write.
 */
package com.dormevio.zhiyue.android.api.io.disk;

import com.dormevio.zhiyue.android.api.io.disk.config.StorageConfig;
import com.dormevio.zhiyue.android.utils.FileUtils;

import java.io.File;
import java.io.IOException;

/**
 * Text content kept as one file per key in the configured directory.
 */
public class ContentStorage {

	final StorageConfig config;

	public ContentStorage(StorageConfig config) {
		this.config = config;
	}

	/** The stored text of the key, or null when none is stored. */
	public synchronized String content(String key) throws IOException {
		File file = file(key);
		return file.exists() ? FileUtils.readFileToString(file) : null;
	}

	public synchronized void store(String key, String content) throws IOException {
		FileUtils.writeStringToFile(content, file(key));
	}

	File file(String key) {
		// Every character other than a letter, digit, '_', '.' or '-' becomes '_'. For example,
		// "a/b c" is stored as "a_b_c", so keys that differ only in such characters share one
		// file.
		return new File(config.getRootDir(), key.replaceAll("[^A-Za-z0-9_.-]", "_"));
	}
}
