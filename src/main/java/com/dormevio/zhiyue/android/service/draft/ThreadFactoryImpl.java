/*
 * Gives each thread an executor creates a numbered name built from one prefix.
 */
package com.dormevio.zhiyue.android.service.draft;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Names the upload threads "<name>-<n>", counting from 1.
 */
public class ThreadFactoryImpl implements ThreadFactory {
	private final String name;
	/**
	 * Atomic because an executor may ask for threads from several threads at once. A prefix of
	 * "upload" gives upload-1, upload-2 and so on.
	 */
	private final AtomicInteger count = new AtomicInteger(1);

	public ThreadFactoryImpl(String name) {
		this.name = name;
	}

	@Override
	public Thread newThread(Runnable r) {
		return new Thread(r, name + "-" + count.getAndIncrement());
	}
}
