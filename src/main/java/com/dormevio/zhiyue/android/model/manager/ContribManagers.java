/*
 * Holds one ContribManager per ContribType and routes each call to the manager for that type,
 * found by its ordinal. Like and unlike look the item up through ContribList's static get, call
 * likeNegation on it, then add it to or remove it from the MYLIKE list if that list has been
 * loaded. The query methods pass the API's exceptions through unchanged.
 */
package com.dormevio.zhiyue.android.model.manager;

import com.dormevio.zhiyue.android.api.ZhiyueApi;
import com.dormevio.zhiyue.android.api.io.exception.DataParserException;
import com.dormevio.zhiyue.android.api.io.exception.NetworkUnusableException;
import com.dormevio.zhiyue.android.api.provider.ContentProviderTemplateMethod.ExcuteType;
import com.dormevio.zhiyue.android.api.provider.ContribProvider.ContribType;
import com.dormevio.zhiyue.android.model.meta.contrib.ContribItem;
import com.dormevio.zhiyue.android.model.meta.contrib.ContribList;
import com.dormevio.zhiyue.android.utils.Log;

import java.io.IOException;

import org.apache.http.HttpException;

public class ContribManagers {
	/**
	 * Indexed by ContribType ordinal, so the array length and the constructor loop cover each enum
	 * value exactly once.
	 */
	ContribManager[] managers = new ContribManager[ContribType.values().length];

	public ContribManagers(ZhiyueApi api, int maxWidth) {
		for (int i = 0; i < managers.length; i++) {
			ContribType type = ContribType.values()[i];
			managers[i] = new ContribManager(type, api, maxWidth);
		}
	}

	/**
	 * Returns false when the id is unknown. Otherwise the item is changed and, if the MYLIKE list
	 * exists, inserted into it; with no MYLIKE list loaded only the item itself changes.
	 */
	public boolean likeContrib(String contribId) {
		ContribItem item = ContribList.get(contribId);
		if (item == null)
			return false;
		item.likeNegation();
		ContribList likeList = getContribList(ContribType.MYLIKE);
		if (likeList != null) {
			// insert after the pinned items at the head of the list
			int index = 0;
			// Stops at the first unpinned item. With pinned items at 0 and 1 the new item goes to
			// index 2; on an empty list, or one where every item is pinned, it goes at the end.
			for (; index < likeList.size(); index++) {
				ContribItem tmp = likeList.get(index);
				if (!tmp.isPin())
					break;
			}
			likeList.add(index, item);
		}
		return true;
	}

	/**
	 * Same lookup and likeNegation call as likeContrib, then the item is removed by id from the
	 * MYLIKE list if that list is loaded.
	 */
	public boolean cancelLikeContrib(String contribId) {
		ContribItem item = ContribList.get(contribId);
		if (item == null)
			return false;
		item.likeNegation();
		ContribList likeList = getContribList(ContribType.MYLIKE);
		if (likeList != null) {
			likeList.remove(contribId);
		}
		return true;
	}

	/**
	 * Only fills that type's list when it is still null.
	 */
	public void ifNullThenSet(ContribType type, ContribList contribList) {
		ContribManager manager = managers[type.ordinal()];
		manager.ifNullThenSet(contribList);
	}

	public ContribList getContribList(ContribType type) {
		Log.d("ContribManagers", "getContribList data type = " + type.name());
		return managers[type.ordinal()].getContribList();
	}

	public ContribList queryNewContribList(ExcuteType ioType, ContribType type, String size, String popularVersion)
			throws HttpException, DataParserException, NetworkUnusableException, IOException {
		Log.d("ContribManagers", "queryNewContribList data type = " + type.name());
		return managers[type.ordinal()].getNewContribList(ioType, size, popularVersion);
	}

	/**
	 * Returns the manager's count of added items, or -1 when that type has no further page.
	 */
	public int queryMoreContribList(ContribType type, String size, String popularVersion) throws HttpException,
			DataParserException, NetworkUnusableException, IOException {
		Log.d("ContribManagers", "queryMoreContribList data type = " + type.name());
		return managers[type.ordinal()].getMoreContribList(size, popularVersion);
	}
}
