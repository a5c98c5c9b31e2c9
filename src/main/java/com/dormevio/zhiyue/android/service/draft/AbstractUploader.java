/*
 * A template for uploads: run lowers the thread to background priority and then calls the
 * subclass's runImpl.
 */
package com.dormevio.zhiyue.android.service.draft;

import android.os.Process;

/**
 * A Runnable for the upload executor: runs runImpl at background priority.
 */
public abstract class AbstractUploader implements Runnable {

	@Override
	public void run() {
		Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
		runImpl();
	}

	public abstract void runImpl();
}
