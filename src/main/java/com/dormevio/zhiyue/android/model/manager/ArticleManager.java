/*
 * Keeps Articles in an ArticleMap, built with 100, keyed by article id, and updates an article's
 * like state along with its like count. setUserLiked looks the article up in this cache, while the
 * static setUserLikedOnly works on an article the caller already holds.
 */
package com.dormevio.zhiyue.android.model.manager;

import com.dormevio.zhiyue.android.api.ZhiyueApi;
import com.dormevio.zhiyue.android.model.meta.article.Article;
import com.dormevio.zhiyue.android.model.meta.article.ArticleMap;
import com.dormevio.zhiyue.android.model.meta.article.UserStat;

import java.util.Collection;

public class ArticleManager {

	final ZhiyueApi api;

	/**
	 * Lookups, puts and removals all pass straight through to this map.
	 */
	ArticleMap articles = new ArticleMap(100);

	public ArticleManager(ZhiyueApi api) {
		this.api = api;
	}

	public Article get(String articleId) {
		return articles.get(articleId);
	}

	public void remove(Collection<String> articleIds) {
		articles.remove(articleIds);
	}
	
	public void remove(String articleId) {
		articles.remove(articleId);
	}

	public Article put(Article article) {
		return articles.put(article);
	}

	/**
	 * A liked value of 1 means liked. The count goes up by 1 when the new value is 1 and down by 1
	 * when the old value was 1, so 0→1 adds one, 1→0 removes one and 1→1 leaves it unchanged.
	 * Returns true only for 1→0, and false when the id is not cached.
	 */
	public boolean setUserLiked(String articleId, int liked) {
		boolean cancelLiked = false;
		Article article = get(articleId);
		if (article != null) {
			UserStat userStat = article.getUserStat();
			int oldLiked = userStat.getLiked();
			userStat.setLiked(liked);

			int likeCount = article.getStat().getLikeCount();
			if (liked == 1)
				++likeCount;
			if (oldLiked == 1) {
				--likeCount;
				if (liked == 0)
					cancelLiked = true;
			}
			article.getStat().setLikeCount(likeCount);
		}
		return cancelLiked;
	}

	/**
	 * Same counting as setUserLiked, applied to the given article without a cache lookup; a null
	 * article returns false.
	 */
	public static boolean setUserLikedOnly(Article article, int liked) {
		boolean cancelLiked = false;
		if (article != null) {
			UserStat userStat = article.getUserStat();
			int oldLiked = userStat.getLiked();
			userStat.setLiked(liked);

			int likeCount = article.getStat().getLikeCount();
			if (liked == 1)
				++likeCount;
			if (oldLiked == 1) {
				--likeCount;
				if (liked == 0)
					cancelLiked = true;
			}
			article.getStat().setLikeCount(likeCount);
		}
		return cancelLiked;
	}

}
