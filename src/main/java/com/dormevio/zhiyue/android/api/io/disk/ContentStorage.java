package com.dormevio.zhiyue.android.api.io.disk;

import com.dormevio.zhiyue.android.api.io.disk.config.StorageConfig;
import com.dormevio.zhiyue.android.utils.FileUtils;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Comparator;

/**
 * Text content kept as one file per key in the configured directory. When more than getMaxItems
 * files are held after a store, the least recently written ones are deleted.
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
		trim();
	}

	File file(String key) {
		return new File(config.getRootDir(), key.replaceAll("[^A-Za-z0-9_.-]", "_"));
	}

	private void trim() {
		int max = config.getMaxItems();
		File[] files = config.getRootDir().listFiles();
		if (max <= 0 || files == null || files.length <= max)
			return;
		Arrays.sort(files, new Comparator<File>() {
			public int compare(File a, File b) {
				return Long.compare(a.lastModified(), b.lastModified());
			}
		});
		for (int i = 0; i < files.length - max; i++)
			files[i].delete();
	}
}
