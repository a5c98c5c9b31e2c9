package com.dormevio.zhiyue.android.api.io.disk.config;

import java.io.File;

/**
 * Where a local storage keeps its files and how many it keeps.
 */
public interface StorageConfig {

	/** The directory of the storage's files; storages that keep no files may answer null. */
	File getRootDir();

	/** The most items kept; 0 or less means no limit. */
	int getMaxItems();
}
