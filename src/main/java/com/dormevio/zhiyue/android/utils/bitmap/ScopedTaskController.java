/*
 * Holds one volatile cancel flag, so a value set on one thread is seen by task threads.
 */
package com.dormevio.zhiyue.android.utils.bitmap;

/**
 * A cancel flag shared by the work of one scope; the tasks read it before each step.
 */
public class ScopedTaskController {

	volatile boolean cancel = false;

	public boolean isCancelled() {
		return cancel;
	}

	public void setCancel(boolean cancel) {
		this.cancel = cancel;
	}
}
