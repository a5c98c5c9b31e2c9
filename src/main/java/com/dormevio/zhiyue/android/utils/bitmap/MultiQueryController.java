/*
 * Keeps, for each key, the list of values waiting on it. add appends under the object's lock, and
 * remove takes out the whole list at once, so each waiter is handed back exactly once.
 */
package com.dormevio.zhiyue.android.utils.bitmap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Groups the waiters of one key, so whichever request for the key finishes first can serve them
 * all. remove hands back and forgets the whole group.
 */
public class MultiQueryController<K, V> {

	final HashMap<K, List<V>> queries = new HashMap<K, List<V>>();

	public synchronized void add(K key, V value) {
		List<V> values = queries.get(key);
		if (values == null) {
			values = new ArrayList<V>(2);
			queries.put(key, values);
		}
		values.add(value);
	}

	/**
	 * Returns null when nothing waits on the key.
	 */
	public synchronized List<V> remove(K key) {
		return queries.remove(key);
	}
}
