/*
 * Fetches one page of an article's comments from the API, starting after lastId, and converts them
 * with ArticleBuilder.transform; it returns null when the API returns null.
 */
package com.dormevio.zhiyue.android.model.manager;

import com.dormevio.zhiyue.android.api.ZhiyueApi;
import com.dormevio.zhiyue.android.api.io.exception.DataParserException;
import com.dormevio.zhiyue.android.api.model.meta.CommentBvo;
import com.dormevio.zhiyue.android.model.meta.article.ArticleComment;

import java.util.List;

import org.apache.http.HttpException;

public class CommentManager {

	final ZhiyueApi api;
	final ArticleManager articleManager;

	public CommentManager(ZhiyueApi api, ArticleManager articleManager) {
		this.api = api;
		this.articleManager = articleManager;
	}

	/**
	 * Synchronized on this instance, so concurrent calls on the same manager run one at a time.
	 */
	public synchronized List<ArticleComment> getArticleComment(String articleId, String lastId)
			throws DataParserException, HttpException {
		List<CommentBvo> articleComment = api.getArticleComment(articleId, lastId);

		return articleComment == null ? null : ArticleBuilder.transform(articleComment);
	}

}
