/*
 * Extends the platform AsyncTask only to add a shared executor for image work.
 */
package com.dormevio.zhiyue.android.utils.bitmap;

import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * The image workers' task base. It adds DUAL_THREAD_EXECUTOR, a pool of two background threads,
 * so image loads run two at a time apart from the platform's serial queue.
 */
public abstract class AsyncTask<Params, Progress, Result> extends android.os.AsyncTask<Params, Progress, Result> {

	/**
	 * Core and maximum size are both 2 with an unbounded queue, so extra tasks wait in the queue
	 * instead of adding threads. The one-second keep-alive never applies, because core threads are
	 * not timed out.
	 */
	public static final Executor DUAL_THREAD_EXECUTOR = new ThreadPoolExecutor(2, 2, 1, TimeUnit.SECONDS,
			new LinkedBlockingQueue<Runnable>(), new ThreadFactory() {
				int count = 0;

				@Override
				public synchronized Thread newThread(Runnable r) {
					Thread thread = new Thread(r, "ImageWorker #" + (++count));
					thread.setDaemon(true);
					return thread;
				}
			});
}
