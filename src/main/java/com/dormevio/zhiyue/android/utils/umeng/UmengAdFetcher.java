/*
 * Starts an asynchronous promoter request for one slot when constructed. The listener later stores
 * the received list, and getNext cycles through that list with a counter. Until the data arrives,
 * or when the list is empty, getNext returns null.
 */
package com.dormevio.zhiyue.android.utils.umeng;

import android.content.Context;

import com.dormevio.zhiyue.android.utils.Log;
import com.umeng.xp.Promoter;
import com.umeng.xp.controller.ExchangeDataService;

import java.util.List;

/**
 * Fetches the ad promoters of one ad slot through the ad SDK and hands them out in turn.
 */
public class UmengAdFetcher {

	static final String TAG = "UmengAdFetcher";

	private final ExchangeDataService service;
	private List<Promoter> promoters;
	private int next = 0;

	public UmengAdFetcher(Context context, String slotId) {
		service = new ExchangeDataService(slotId);
		service.requestDataAsyn(context, new ExchangeDataService.ExchangeDataRequestListener() {
			@Override
			public void dataReceived(List<Promoter> data) {
				Log.d(TAG, "promoters received: " + (data == null ? 0 : data.size()));
				promoters = data;
			}
		});
	}

	public ExchangeDataService getService() {
		return service;
	}

	/** The next promoter, round robin; null while there are none. */
	public synchronized Promoter getNext() {
		if (promoters == null || promoters.isEmpty()) {
			return null;
		}
		// The modulo wraps the counter: with 3 promoters, successive calls return indexes 0, 1, 2,
		// 0 and so on.
		Promoter promoter = promoters.get(next % promoters.size());
		next++;
		return promoter;
	}
}
