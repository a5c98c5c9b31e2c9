/*
 * queryCovers fetches the single cover through ZhiyueApi.getCover and wraps it in a list of
 * CoverMeta.
 */
package com.dormevio.zhiyue.android.model.manager;

import com.dormevio.zhiyue.android.api.ZhiyueApi;
import com.dormevio.zhiyue.android.api.io.exception.DataParserException;
import com.dormevio.zhiyue.android.api.model.meta.CoverBvo;
import com.dormevio.zhiyue.android.model.meta.cover.CoverMeta;
import com.dormevio.zhiyue.android.utils.StringUtils;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpException;

/**
 * The cover stories the server offers.
 */
public class CoverManager {

	final ZhiyueApi api;

	public CoverManager(ZhiyueApi api) {
		this.api = api;
	}

	/**
	 * The server's cover as a list: one item, or none when the server has no cover.
	 */
	public List<CoverMeta> queryCovers() throws HttpException, DataParserException {
		CoverBvo cover = api.getCover();
		ArrayList<CoverMeta> list = new ArrayList<CoverMeta>(1);
		// A null answer or a blank id yields an empty list, never null. HttpException and
		// DataParserException pass up to the caller.
		if (cover != null && StringUtils.isNotBlank(cover.getId()))
			list.add(new CoverMeta(cover));
		return list;
	}
}
