package com.dormevio.zhiyue.android.model.meta.article;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Articles by id, holding at most capacity of them: adding one more drops the one used least
 * recently.
 */
public class ArticleMap {
	private final LinkedHashMap<String, Article> articles;

	public ArticleMap(final int capacity) {
		// The initial size is chosen so that capacity entries fit under the 0.75 load factor
		// without rehashing; capacity 30 gives 30 * 4 / 3 + 1 = 41. The third argument true orders
		// entries by access, so both get and put move an entry to the newest end.
		articles = new LinkedHashMap<String, Article>(capacity * 4 / 3 + 1, 0.75f, true) {
			@Override
			protected boolean removeEldestEntry(Map.Entry<String, Article> eldest) {
				// This runs after every insert, so the map grows to at most capacity + 1 entries
				// before the eldest one (the least recently accessed) is dropped again.
				return size() > capacity;
			}
		};
	}

	public synchronized Article get(String articleId) {
		return articles.get(articleId);
	}

	/**
	 * Stores the article under its id and returns the one it replaced, if any.
	 */
	public synchronized Article put(Article article) {
		return articles.put(article.getId(), article);
	}

	public synchronized void remove(String articleId) {
		articles.remove(articleId);
	}

	public synchronized void remove(Collection<String> articleIds) {
		for (String id : articleIds)
			articles.remove(id);
	}
}
