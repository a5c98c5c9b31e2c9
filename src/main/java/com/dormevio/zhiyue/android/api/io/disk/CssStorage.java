/*
 * Keeps the article style sheet as a single file named article.css in the config's root directory.
 * newFile gives its path, and storeCss replaces its text while holding the instance lock.
 */
package com.dormevio.zhiyue.android.api.io.disk;

import com.dormevio.zhiyue.android.api.io.disk.config.StorageConfig;
import com.dormevio.zhiyue.android.utils.FileUtils;

import java.io.File;
import java.io.IOException;

/**
 * The article style sheet, one file in the configured directory.
 */
public class CssStorage {

	static final String FILE_NAME = "article.css";

	final StorageConfig config;

	public CssStorage(StorageConfig config) {
		this.config = config;
	}

	/** The css file, whether or not it exists yet. */
	public File newFile() {
		return new File(config.getRootDir(), FILE_NAME);
	}

	/** Replaces the file's content with cssText. */
	public synchronized void storeCss(String cssText) throws IOException {
		FileUtils.writeStringToFile(cssText, newFile());
	}
}
