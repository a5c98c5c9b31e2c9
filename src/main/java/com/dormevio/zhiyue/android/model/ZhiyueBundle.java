/*
 * One shared instance holds a counter and an insertion-ordered map, both guarded by its lock. put
 * hands out increasing ids, and peek never removes, so an object lives until 64 newer puts push it
 * out.
 */
package com.dormevio.zhiyue.android.model;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Hands objects between screens without serialising them: put stores one and returns its id,
 * which travels in an intent; peek reads it back and leaves it in place. The latest 64 are kept.
 */
public class ZhiyueBundle {
	private static final int CAPACITY = 64;
	private static final ZhiyueBundle INSTANCE = new ZhiyueBundle();

	private long nextId = 0;
	private final LinkedHashMap<Long, Object> objects = new LinkedHashMap<Long, Object>() {
		private static final long serialVersionUID = 1L;

		@Override
		protected boolean removeEldestEntry(Map.Entry<Long, Object> eldest) {
			// Runs after each put. On the 65th put the size is 65, so id 0, the first one
			// inserted, is dropped, and peek(0) then gives null.
			return size() > CAPACITY;
		}
	};

	public static ZhiyueBundle getInstance() {
		return INSTANCE;
	}

	public synchronized long put(Object object) {
		long id = nextId++;
		objects.put(id, object);
		return id;
	}

	/**
	 * The object stored under id, or null when there is none (any more).
	 */
	public synchronized Object peek(long id) {
		return objects.get(id);
	}
}
