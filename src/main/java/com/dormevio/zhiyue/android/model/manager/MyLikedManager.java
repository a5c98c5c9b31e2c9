/*
 * Builds and pages the current user's liked articles into one CardLink, fetched through
 * api.getUserLiked and turned into cards by CardMetaBuilder. The cursor myLikedNext tracks paging:
 * null means nothing is loaded or a refresh is due, and "-1" means the last page was reached.
 * Public methods that change the cards take the write lock, then call private helpers that expect
 * it to be held; getData takes only the read lock. Liking an article prepends a one-card entry
 * once a page exists, and cancelling removes that article's atom. cardLink.check runs before and
 * after each change.
 */
package com.dormevio.zhiyue.android.model.manager;

import com.dormevio.zhiyue.android.api.ZhiyueApi;
import com.dormevio.zhiyue.android.api.io.exception.DataParserException;
import com.dormevio.zhiyue.android.api.io.exception.NetworkUnusableException;
import com.dormevio.zhiyue.android.api.model.meta.ClipItemPage;
import com.dormevio.zhiyue.android.model.meta.article.Article;
import com.dormevio.zhiyue.android.model.meta.article.ArticleComment;
import com.dormevio.zhiyue.android.model.meta.card.CardLink;
import com.dormevio.zhiyue.android.model.meta.card.CardMeta;
import com.dormevio.zhiyue.android.model.meta.card.CardMetaAtom;
import com.dormevio.zhiyue.android.model.transform.ArticleAbstractTransform;
import com.dormevio.zhiyue.android.model.transform.HtmlParserImpl;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock.ReadLock;
import java.util.concurrent.locks.ReentrantReadWriteLock.WriteLock;

import org.apache.http.HttpException;

public class MyLikedManager {

	ReentrantReadWriteLock rwLocker = new ReentrantReadWriteLock();
	/**
	 * The same id is passed to buildClipAndArticles, tying the built cards to this link.
	 */
	CardLink cardLink = new CardLink("my_liked_clip_id");
	/**
	 * Paging cursor copied from the last response that had articles.
	 */
	String myLikedNext = null;
	final ZhiyueApi api;
	final ClipManager clipManager;
	final ArticleManager articleManager;
	CardMetaBuilder cardMetaBuilder;

	public MyLikedManager(ZhiyueApi api, ClipManager clipManager,
			ArticleManager articleManager,
			ArticleAbstractTransform articleAbstractTransform,
			HtmlParserImpl htmlParserImpl, int displayWidth) {
		this.api = api;
		this.clipManager = clipManager;
		this.articleManager = articleManager;
		cardMetaBuilder = new CardMetaBuilder(this.articleManager,
				this.clipManager, articleAbstractTransform, htmlParserImpl,
				displayWidth);
	}

	public CardLink getData() {
		ReadLock readLock = null;
		try {
			readLock = rwLocker.readLock();
			readLock.lock();
			return cardLink;
		} finally {
			if (readLock != null)
				readLock.unlock();
		}
	}

	/**
	 * Clearing the cursor makes the request ask for the first page, and passing false makes
	 * getMoreMyLiked replace the cards instead of appending.
	 */
	public CardLink getNew() throws DataParserException, HttpException,
			NetworkUnusableException, IOException {
		WriteLock writeLock = null;
		try {
			writeLock = rwLocker.writeLock();
			writeLock.lock();
			myLikedNext = null;
			return getMoreMyLiked(false);
		} finally {
			if (writeLock != null)
				writeLock.unlock();
		}
	}

	/**
	 * Returns how many cards the next page added, or -1 once the cursor is "-1". For example, 12
	 * cards before and 20 after returns 8.
	 */
	public int getMore() throws DataParserException, HttpException,
			NetworkUnusableException, IOException {
		WriteLock writeLock = null;
		try {
			writeLock = rwLocker.writeLock();
			writeLock.lock();

			if (myLikedNext == null || !myLikedNext.equals("-1")) {
				int oldSize = cardLink.size();
				// This local shadows the field but holds the same object, since getMoreMyLiked
				// returns the field.
				CardLink cardLink = getMoreMyLiked(true);
				return cardLink.size() - oldSize;
			}
			return -1;
		} finally {

			if (writeLock != null)
				writeLock.unlock();
		}
	}

	public void likeArticle(Article article) throws HttpException,
			DataParserException, NetworkUnusableException, IOException {
		// With no page loaded yet, the whole list is reloaded instead of inserting the article
		// locally; getNew takes the write lock itself.
		if (myLikedNext == null)
			getNew();
		else {
			WriteLock writeLock = null;
			try {
				writeLock = rwLocker.writeLock();
				writeLock.lock();
				// A null article, or one whose item id is already in the link, leaves the cards
				// unchanged.
				if (article == null)
					return;
				CardMetaAtom myLikedArticle = cardLink.getAtom(article
						.getItemId());
				if (myLikedArticle != null)
					return;
				// Each liked article becomes its own one-atom card placed ahead of the current
				// head.
				CardMeta cardMeta = new CardMeta(1);
				CardMetaAtom atom = new CardMetaAtom(article.getItemId(), article,
						null);
				cardMeta.add(atom);
				cardLink.addBeforHead(cardMeta);
			} finally {
				if (writeLock != null)
					writeLock.unlock();
			}
		}
	}

	public void cancelLikeArticle(String articleId) {
		WriteLock writeLock = null;
		try {
			writeLock = rwLocker.writeLock();
			writeLock.lock();
			checkCardLink();
			// Removal is skipped when the link holds no atoms.
			if (cardLink.atomSize() > 0)
				cardLink.removeAtom(articleId);
			checkCardLink();
		} finally {
			if (writeLock != null)
				writeLock.unlock();
		}
	}

	/**
	 * Builds a new CommentManager on every call and takes no lock.
	 */
	public List<ArticleComment> getArticleComment(String articleId, String next)
			throws DataParserException, HttpException {
		return new CommentManager(api, articleManager).getArticleComment(
				articleId, next);
	}

	/**
	 * The caller must hold the write lock. When tail is true the built cards are appended;
	 * otherwise the link is reset and refilled with this page.
	 */
	private CardLink getMoreMyLiked(boolean tail) throws HttpException,
			DataParserException, NetworkUnusableException, IOException {
		checkCardLink();
		ClipItemPage vo = api.getUserLiked(myLikedNext);
		if (vo != null) {
			CardMetaBuilder.Result result = cardMetaBuilder
					.buildClipAndArticles(vo, "my_liked_clip_id");
			ArrayList<Article> articles = result.getArticles();
			// The cursor only advances on a page with articles, so an empty page leaves it
			// unchanged.
			if (articles != null && articles.size() > 0) {
				myLikedNext = vo.getNext();
				ArrayList<CardMeta> cardMetas = cardMetaBuilder
						.buildCardMetaList(null, articles);
				if (tail)
					cardLink.append(cardMetas);
				else {
					cardLink.articleIds();
					cardLink.reset();
					cardLink.addBeforeHead(cardMetas);
				}
			}

			// Headlines are replaced on every refresh, even when the page had no articles.
			if (!tail)
				cardLink.setHeadLines(result.getHeadLines());
		}
		checkCardLink();
		return cardLink;
	}

	private void checkCardLink() {
		if (cardLink != null)
			cardLink.check();
	}
}
