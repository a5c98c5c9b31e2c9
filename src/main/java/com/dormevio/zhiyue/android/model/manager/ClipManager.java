/*
 * Entry point for clip data, routing each call by clip id to a ClipItemManager held in
 * ClipItemManagers, built with 10. getNew and getMore obtain their manager through grab. getClip
 * and getData use get and return null when no manager is held. The CardMetaBuilder is built with
 * this ClipManager so feed cards can reuse clips cached here via getClip, and the same builder is
 * shared with every ClipItemManager.
 */
package com.dormevio.zhiyue.android.model.manager;

import com.dormevio.zhiyue.android.api.ZhiyueApi;
import com.dormevio.zhiyue.android.api.io.exception.DataParserException;
import com.dormevio.zhiyue.android.api.io.exception.NetworkUnusableException;
import com.dormevio.zhiyue.android.model.exception.GetClipFailedException;
import com.dormevio.zhiyue.android.model.meta.article.ArticleComment;
import com.dormevio.zhiyue.android.model.meta.card.CardLink;
import com.dormevio.zhiyue.android.model.meta.clip.Clip;
import com.dormevio.zhiyue.android.model.transform.ArticleAbstractTransform;
import com.dormevio.zhiyue.android.model.transform.HtmlParserImpl;

import java.io.IOException;
import java.util.List;

import org.apache.http.HttpException;

public class ClipManager {

	final ZhiyueApi api;
	final ArticleManager articleManager;
	CardMetaBuilder cardMetaBuilder;

	ClipItemManagers clipItemManagers;

	public ClipManager(ZhiyueApi api, ArticleManager articleManager, ArticleAbstractTransform articleAbstractTransform,
			HtmlParserImpl htmlParserImpl, int maxWidth) {
		this.api = api;
		this.articleManager = articleManager;

		// The CardMetaBuilder constructor only stores this reference, so handing it over before
		// construction finishes is enough for later getClip calls.
		cardMetaBuilder = new CardMetaBuilder(this.articleManager, this, articleAbstractTransform, htmlParserImpl,
				maxWidth);
		clipItemManagers = new ClipItemManagers(10, articleManager, cardMetaBuilder, api);
	}

	public Clip getClip(String clipId) {
		ClipItemManager clipItemManager = clipItemManagers.get(clipId);
		return clipItemManager == null ? null : clipItemManager.getClip();
	}

	public List<ArticleComment> getArticleComment(String articleId, String lastId) throws DataParserException,
			HttpException {
		// A new CommentManager is built per call, so its synchronized method locks only that one
		// instance.
		return new CommentManager(api, articleManager).getArticleComment(articleId, lastId);
	}

	/**
	 * 从缓存中读取文章数据，若未读取过返回空
	 * 
	 * @param clipId
	 * @return
	 */
	public CardLink getData(String clipId) {
		// Returns only cached cards; no network request is made.
		ClipItemManager clipItemManager = clipItemManagers.get(clipId);
		return clipItemManager == null ? null : clipItemManager.getCardLink();
	}

	/**
	 * 获取最上面的文章，会把下面的文章丢弃掉
	 * 
	 * @return
	 * @throws IOException
	 * @throws NetworkUnusableException
	 * @throws GetClipFailedException
	 * @throws DataParserException
	 * @throws HttpException
	 */
	public CardLink getNew(String clipId) throws GetClipFailedException, HttpException, DataParserException,
			NetworkUnusableException, IOException {
		// Discards the clip's lower cards and reloads from the first page.
		return clipItemManagers.grab(clipId).getNew();
	}

	/**
	 * 获取更多新闻
	 * 
	 * @throws IOException
	 * @throws NetworkUnusableException
	 * 
	 * @throws DataParserException
	 * @throws GetClipFailedException
	 * @throws HttpException
	 */
	public int getMore(String clipId) throws GetClipFailedException, HttpException, DataParserException,
			NetworkUnusableException, IOException {
		// Returns the number of cards appended, or -1 once the clip has no further page.
		return clipItemManagers.grab(clipId).getMore();
	}

}
