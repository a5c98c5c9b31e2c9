package com.umeng.xp.controller;

import android.content.Context;

import com.umeng.xp.Promoter;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the ad SDK's data service (com.umeng.xp), which can't be had here: a plain service
 * for one ad slot that has no promoters; impressions are only counted.
 */
public class ExchangeDataService {

	public interface ExchangeDataRequestListener {
		void dataReceived(List<Promoter> promoters);
	}

	private final String slotId;
	private int impressions;

	public ExchangeDataService(String slotId) {
		this.slotId = slotId;
	}

	/** Answers at once with an empty list: the stand-in serves no ads. */
	public void requestDataAsyn(Context context, ExchangeDataRequestListener listener) {
		listener.dataReceived(new ArrayList<Promoter>());
	}

	public void reportImpression(Promoter... promoters) {
		impressions += promoters.length;
	}
}
