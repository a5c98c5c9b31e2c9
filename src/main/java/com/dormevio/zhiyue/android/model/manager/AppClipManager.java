/*
 * Holds one ClipMetaList in a volatile field that three paths write. setStartupAppClips takes the
 * startup data as is. queryAppClips loads with LOCAL_FIRST and fails on an empty list.
 * checkAndUpdateAppClips asks with REMOTE and swaps the list only when it differs. Readers get
 * whatever list was last written, without locking.
 */
package com.dormevio.zhiyue.android.model.manager;

import com.dormevio.zhiyue.android.api.ZhiyueApi;
import com.dormevio.zhiyue.android.api.io.exception.DataParserException;
import com.dormevio.zhiyue.android.api.io.exception.NetworkUnusableException;
import com.dormevio.zhiyue.android.api.provider.ContentProviderTemplateMethod.ExcuteType;
import com.dormevio.zhiyue.android.model.exception.GetAppClipsFailedException;
import com.dormevio.zhiyue.android.model.meta.clip.ClipMeta;
import com.dormevio.zhiyue.android.model.meta.clip.ClipMetaList;
import com.dormevio.zhiyue.android.utils.Log;

import java.io.IOException;
import java.util.List;
import java.util.Objects;

import org.apache.http.HttpException;

/**
 * The app's clips (the menu columns): set from the startup data, queried when missing, and
 * checked against the server later.
 */
public class AppClipManager {

	static final String TAG = "AppClipManager";

	final ZhiyueApi api;
	/**
	 * Volatile so a list set on one thread is seen by the others. Each write replaces the whole
	 * list rather than changing it.
	 */
	volatile ClipMetaList appClips;

	public AppClipManager(ZhiyueApi api) {
		this.api = api;
	}

	public ClipMetaList getAppClips() {
		return appClips;
	}

	/**
	 * The clips the startup data carried; they replace those held.
	 */
	public void setStartupAppClips(ClipMetaList clips) {
		appClips = clips;
	}

	/**
	 * Loads the clips, the stored ones first; an empty answer is a failure.
	 */
	public ClipMetaList queryAppClips() throws GetAppClipsFailedException, HttpException, DataParserException,
			NetworkUnusableException, IOException {
		List<ClipMeta> clips = api.getAppClips(ExcuteType.LOCAL_FIRST);
		if (clips == null || clips.isEmpty())
			throw new GetAppClipsFailedException("no app clips");
		appClips = new ClipMetaList(clips);
		return appClips;
	}

	/**
	 * Asks the server for the clips and takes them when they differ from those held. True when the
	 * clips changed; false when they are the same or the query failed.
	 */
	public boolean checkAndUpdateAppClips() {
		try {
			// REMOTE skips the local copy, so the answer compared is the server's.
			List<ClipMeta> clips = api.getAppClips(ExcuteType.REMOTE);
			// An empty answer never replaces the clips held, and same decides whether anything
			// changed.
			if (clips == null || clips.isEmpty() || same(appClips, clips))
				return false;
			appClips = new ClipMetaList(clips);
			return true;
		} catch (Exception e) {
			Log.e(TAG, e);
			return false;
		}
	}

	private static boolean same(List<ClipMeta> a, List<ClipMeta> b) {
		// With nothing held yet, any answer counts as a change.
		if (a == null || a.size() != b.size())
			return false;
		for (int i = 0; i < a.size(); i++) {
			ClipMeta x = a.get(i), y = b.get(i);
			// Compared in order and by four fields, so the same clips in another order count as
			// changed, for example [A, B] against [B, A].
			if (!Objects.equals(x.getId(), y.getId()) || !Objects.equals(x.getName(), y.getName())
					|| x.getType() != y.getType() || x.getVip() != y.getVip())
				return false;
		}
		return true;
	}
}
