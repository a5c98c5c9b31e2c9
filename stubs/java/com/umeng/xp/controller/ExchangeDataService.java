package com.umeng.xp.controller;

import android.content.Context;

import com.umeng.xp.Promoter;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the ad SDK's data service (com.umeng.xp), which can't be had here: a plain service
 * for one ad slot that has no promoters; impressions are not reported.
 */
public class ExchangeDataService {

	public interface ExchangeDataRequestListener {
		void dataReceived(List<Promoter> promoters);
	}

	public ExchangeDataService(String slotId) {
	}

	/** Answers at once with an empty list: the stand-in serves no ads. */
	public void requestDataAsyn(Context context, ExchangeDataRequestListener listener) {
		// The listener runs on the calling thread before this method returns.
		listener.dataReceived(new ArrayList<Promoter>());
	}

	public void reportImpression(Promoter... promoters) {
	}
}
