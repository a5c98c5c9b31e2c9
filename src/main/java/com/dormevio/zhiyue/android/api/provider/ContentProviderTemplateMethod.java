/*
 * excute picks a path by ExcuteType, and the private local and remote helpers wrap the three
 * abstract steps. queryLocal reads the copy, queryRemote asks the server, and store keeps an
 * answer. remote checks the network first and, when asked, stores only non-null answers; local
 * turns any read failure into null. An instance carries one query's parameters, as in
 * ContribProvider, which makes one anonymous subclass per query.
 */
package com.dormevio.zhiyue.android.api.provider;

import com.dormevio.zhiyue.android.api.io.exception.DataParserException;
import com.dormevio.zhiyue.android.api.io.exception.NetworkUnusableException;
import com.dormevio.zhiyue.android.system.SystemManagers;
import com.dormevio.zhiyue.android.utils.Log;

import java.io.IOException;

import org.apache.http.HttpException;

/**
 * Serves one piece of content from its local copy or from the server, in the order the
 * ExcuteType names. Subclasses say how to read the local copy, ask the server and store.
 */
public abstract class ContentProviderTemplateMethod<T> {

	static final String TAG = "ContentProviderTemplateMethod";

	public enum ExcuteType {
		/** The local copy; the server (storing its answer) only when there is none. */
		LOCAL_FIRST,
		/** The server, storing its answer; a failure is thrown. */
		REMOTE,
		/** The server, storing its answer; on failure the local copy, if there is one. */
		REMOTE_FIRST,
		/** The server only; the answer is not stored (later pages). */
		REMOTE_ONLY
	}

	final SystemManagers systemManagers;

	protected ContentProviderTemplateMethod(SystemManagers systemManagers) {
		this.systemManagers = systemManagers;
	}

	/** The local copy, or null when there is none. */
	protected abstract T queryLocal() throws DataParserException, IOException;

	protected abstract T queryRemote() throws HttpException, DataParserException;

	protected abstract void store(T content) throws IOException;

	public T excute(ExcuteType type) throws HttpException, DataParserException, NetworkUnusableException,
			IOException {
		switch (type) {
		case LOCAL_FIRST:
			T local = local();
			// A null from the server is returned as null. This is the only path that never reaches
			// the network when a copy exists.
			return local != null ? local : remote(true);
		case REMOTE_FIRST:
			try {
				return remote(true);
			} catch (Exception e) {
				T copy = local();
				if (copy == null)
					throw e;
				Log.d(TAG, "server failed, serving the local copy - " + e);
				return copy;
			}
		case REMOTE_ONLY:
			return remote(false);
		// REMOTE lands here.
		default:
			return remote(true);
		}
	}

	/** A local copy that cannot be read counts as none. */
	private T local() {
		try {
			return queryLocal();
		} catch (Exception e) {
			Log.e(TAG, "local copy unreadable", e);
			return null;
		}
	}

	private T remote(boolean store) throws HttpException, DataParserException, NetworkUnusableException,
			IOException {
		// Checked before queryRemote, so no request is tried without a network. Under REMOTE_FIRST
		// this exception also leads to the local copy.
		if (!systemManagers.netWorkable())
			throw new NetworkUnusableException("no network");
		T content = queryRemote();
		if (store && content != null)
			store(content);
		return content;
	}
}
