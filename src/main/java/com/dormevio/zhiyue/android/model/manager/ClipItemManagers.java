/*
 * Keeps an access-ordered map from clip id to ClipItemManager under the object's lock. grab makes
 * new managers with the shared api, ArticleManager and CardMetaBuilder, while get only looks.
 */
package com.dormevio.zhiyue.android.model.manager;

import com.dormevio.zhiyue.android.api.ZhiyueApi;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One ClipItemManager per clip id, at most maxSize of them; the least recently used one is dropped
 * (with its cached cards) when another clip is grabbed.
 */
public class ClipItemManagers {

	final ZhiyueApi api;
	final ArticleManager articleManager;
	final CardMetaBuilder cardMetaBuilder;
	final LinkedHashMap<String, ClipItemManager> managers;

	public ClipItemManagers(final int maxSize, ArticleManager articleManager, CardMetaBuilder cardMetaBuilder,
			ZhiyueApi api) {
		this.api = api;
		this.articleManager = articleManager;
		this.cardMetaBuilder = cardMetaBuilder;
		// The true argument orders the map by access, so get and grab both count as use. For
		// example, with maxSize 3 holding A, B and C, a get(A) and then a grab(D) drops B.
		managers = new LinkedHashMap<String, ClipItemManager>(maxSize * 2, 0.75f, true) {
			@Override
			protected boolean removeEldestEntry(Map.Entry<String, ClipItemManager> eldest) {
				return size() > maxSize;
			}
		};
	}

	/**
	 * The manager held for the clip, or null.
	 */
	public synchronized ClipItemManager get(String clipId) {
		return managers.get(clipId);
	}

	/**
	 * The manager held for the clip, made when there is none.
	 */
	public synchronized ClipItemManager grab(String clipId) {
		// The lookup and the insert sit in one synchronized method, so two threads grabbing the
		// same clip get the same manager.
		ClipItemManager manager = managers.get(clipId);
		if (manager == null) {
			manager = new ClipItemManager(api, articleManager, cardMetaBuilder, clipId);
			managers.put(clipId, manager);
		}
		return manager;
	}
}
