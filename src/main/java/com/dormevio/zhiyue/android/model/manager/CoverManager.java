package com.dormevio.zhiyue.android.model.manager;

import com.dormevio.zhiyue.android.api.ZhiyueApi;

/**
 * The model's place for the cover; the cover itself comes with the startup data.
 */
public class CoverManager {

	final ZhiyueApi api;

	public CoverManager(ZhiyueApi api) {
		this.api = api;
	}
}
