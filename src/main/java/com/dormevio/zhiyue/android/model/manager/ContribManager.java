/*
 * Keeps one contribution list for a single ContribType and loads it through the API, guarded by a
 * read-write lock. Readers get the current list under the read lock. Refreshes and paging run
 * under the write lock in queryContribList, which builds the list from the first response or
 * clears, refills or extends it. ifNullThenSet seeds the list only when nothing has been loaded
 * yet, so a startup copy never overwrites fetched data. Paging follows the list's next cursor,
 * where "-1" marks the end.
 */
package com.dormevio.zhiyue.android.model.manager;

import com.dormevio.zhiyue.android.api.ZhiyueApi;
import com.dormevio.zhiyue.android.api.io.exception.DataParserException;
import com.dormevio.zhiyue.android.api.io.exception.NetworkUnusableException;
import com.dormevio.zhiyue.android.api.model.meta.ContribWithUserBvo;
import com.dormevio.zhiyue.android.api.provider.ContentProviderTemplateMethod.ExcuteType;
import com.dormevio.zhiyue.android.api.provider.ContribProvider.ContribType;
import com.dormevio.zhiyue.android.model.meta.contrib.ContribList;
import com.dormevio.zhiyue.android.utils.Log;

import java.io.IOException;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock.ReadLock;
import java.util.concurrent.locks.ReentrantReadWriteLock.WriteLock;

import org.apache.http.HttpException;

public class ContribManager {

	/**
	 * Reads of contribList use the read side; replacing or changing the list uses the write side.
	 */
	final ReentrantReadWriteLock rwLocker = new ReentrantReadWriteLock();
	final ZhiyueApi api;
	final ContribType type;
	/**
	 * Stays null until ifNullThenSet or the first non-null response sets it; after that the same
	 * object is cleared, refilled or extended rather than replaced.
	 */
	ContribList contribList;
	int maxWidth;

	public ContribManager(ContribType type, ZhiyueApi api, int maxWidth) {
		this.type = type;
		this.api = api;
		this.maxWidth = maxWidth;
	}

	public ContribList getContribList() {
		ReadLock readLock = null;
		try {
			readLock = rwLocker.readLock();
			readLock.lock();
			return contribList;
		} finally {
			if (readLock != null)
				readLock.unlock();
		}
	}

	public void ifNullThenSet(ContribList contribList) {
		WriteLock writeLock = null;
		try {
			writeLock = rwLocker.writeLock();
			writeLock.lock();
			if (this.contribList == null) {
				Log.d("ContribManager ifNullThenSet", "set contrib in appStartup");
				this.contribList = contribList;
			} else
				Log.d("ContribManager ifNullThenSet ", "set contrib in appStartup failed");
		} finally {
			if (writeLock != null)
				writeLock.unlock();
		}
	}

	/**
	 * A null cursor makes queryContribList clear the existing items before adding the first page.
	 */
	public ContribList getNewContribList(ExcuteType ioType, String size, String popularVersion) throws HttpException,
			DataParserException, NetworkUnusableException, IOException {
		return queryContribList(ioType, null, size, popularVersion);
	}

	/**
	 * Returns how many items the next page added, or -1 when there is nothing to page: no list
	 * yet, an empty list, or a cursor of "-1". For example, 20 items before and 35 after returns
	 * 15.
	 */
	public int getMoreContribList(String size, String popularVersion) throws HttpException, DataParserException,
			NetworkUnusableException, IOException {
		// Only the read lock is held here; the write lock is taken later inside queryContribList.
		ContribList contribList = getContribList();
		if (contribList == null) {
			return -1;
		}
		if (contribList.size() == 0) {
			return -1;
		}
		String next = contribList.getNext();
		if (next.equalsIgnoreCase("-1"))
			return -1;
		Log.d("ContribManager", "get more contrib type = " + type + ", next = " + next);
		// The size is taken before the fetch, so the difference counts only what this page
		// changed.
		int oldSize = contribList.size();
		contribList = queryContribList(ExcuteType.REMOTE_ONLY, next, size, popularVersion);
		return (contribList == null ? 0 : contribList.size()) - oldSize;
	}

	private ContribList queryContribList(ExcuteType ioType, String next, String size, String popularVersion)
			throws HttpException, DataParserException, NetworkUnusableException, IOException {
		WriteLock writeLock = null;
		try {
			writeLock = rwLocker.writeLock();
			writeLock.lock();
			ContribWithUserBvo vo = api.getContribListWithContent(ioType, next, size, type, popularVersion);
			if (contribList == null) {
				// A null response on the first load leaves contribList null, so callers can still
				// get null back.
				if (vo != null)
					contribList = new ContribList(vo, maxWidth);
			} else if (vo != null) {
				// A null or "0" cursor means a fresh first page, so old items are dropped first;
				// any other cursor adds to the items already there.
				if (next == null || next.equals("0")) {
					contribList.clear();
				}
				contribList.add(vo);
			}
			return contribList;
		} finally {
			if (writeLock != null)
				writeLock.unlock();
		}
	}
}
