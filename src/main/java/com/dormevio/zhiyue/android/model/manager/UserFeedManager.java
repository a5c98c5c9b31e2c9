/*
 * Keeps the user's feed as one CardLink, loaded from api.getUserFeeds and turned into cards by
 * CardMetaBuilder. userFeedNext is the paging cursor: null means start from the first page, and
 * "-1" means there are no more pages. The feed can be seeded from data fetched elsewhere,
 * refreshed from local-first or remote sources, or extended page by page. Public methods take the
 * write lock and then call private helpers that expect it to be held, while getData takes only the
 * read lock. cardLink.check runs around each fetch.
 */
package com.dormevio.zhiyue.android.model.manager;

import com.dormevio.zhiyue.android.api.ZhiyueApi;
import com.dormevio.zhiyue.android.api.io.exception.DataParserException;
import com.dormevio.zhiyue.android.api.io.exception.NetworkUnusableException;
import com.dormevio.zhiyue.android.api.model.meta.FeedItemBvo;
import com.dormevio.zhiyue.android.api.model.meta.VoUserFeeds;
import com.dormevio.zhiyue.android.api.provider.ContentProviderTemplateMethod.ExcuteType;
import com.dormevio.zhiyue.android.model.meta.article.ArticleComment;
import com.dormevio.zhiyue.android.model.meta.card.CardLink;
import com.dormevio.zhiyue.android.model.meta.card.CardMeta;
import com.dormevio.zhiyue.android.model.transform.ArticleAbstractTransform;
import com.dormevio.zhiyue.android.model.transform.HtmlParserImpl;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock.ReadLock;
import java.util.concurrent.locks.ReentrantReadWriteLock.WriteLock;

import org.apache.http.HttpException;

public class UserFeedManager {

	ReentrantReadWriteLock rwLocker = new ReentrantReadWriteLock();
	/**
	 * The id marks the cards this manager builds for the user feed.
	 */
	CardLink cardLink = new CardLink("user_feeds_clip_id");
	String userFeedNext = null;
	final ZhiyueApi api;
	final ClipManager clipManager;
	final ArticleManager articleManager;
	CardMetaBuilder cardMetaBuilder;

	public UserFeedManager(ZhiyueApi api, ClipManager clipManager,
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
	 * Seeds the feed only when nothing has been loaded: the cursor is still null and the link has
	 * no first card. Otherwise the given feeds are ignored, so they never overwrite fetched data.
	 */
	public void ifNullThenSetUserFeed(VoUserFeeds userFeeds) {
		WriteLock writeLock = null;
		try {
			writeLock = rwLocker.writeLock();
			writeLock.lock();
			if (userFeedNext == null && cardLink.first() == null)
				appendUserFeeds(userFeeds, false);
		} finally {
			if (writeLock != null)
				writeLock.unlock();
		}
	}

	/**
	 * Refresh that lets the API answer from local data first.
	 */
	public CardLink getNew() throws DataParserException, HttpException,
			NetworkUnusableException, IOException {
		WriteLock writeLock = null;
		try {
			writeLock = rwLocker.writeLock();
			writeLock.lock();
			return getNew(ExcuteType.LOCAL_FIRST);
		} finally {
			if (writeLock != null)
				writeLock.unlock();
		}
	}

	/**
	 * Same refresh, but requested with REMOTE instead of LOCAL_FIRST.
	 */
	public CardLink getNewRemote() throws DataParserException, HttpException,
			NetworkUnusableException, IOException {
		WriteLock writeLock = null;
		try {
			writeLock = rwLocker.writeLock();
			writeLock.lock();
			return getNew(ExcuteType.REMOTE);
		} finally {
			if (writeLock != null)
				writeLock.unlock();
		}
	}

	/**
	 * Returns how many cards the next page added, or -1 once the cursor is "-1"; with 10 cards
	 * before and 25 after it returns 15. The next page is always requested with REMOTE_ONLY.
	 */
	public int getMore() throws DataParserException, HttpException,
			NetworkUnusableException, IOException {
		WriteLock writeLock = null;
		try {
			writeLock = rwLocker.writeLock();
			writeLock.lock();

			if (userFeedNext == null || !userFeedNext.equals("-1")) {
				int oldSize = cardLink.size();
				// The local shadows the field but holds the same object that getUserFeed returns.
				CardLink cardLink = getUserFeed(true,
						ExcuteType.REMOTE_ONLY);
				return cardLink.size() - oldSize;
			}
			return -1;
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
	 * Resetting the cursor to null means getUserFeed always fetches the first page and replaces
	 * the cards.
	 */
	private CardLink getNew(ExcuteType ioType) throws DataParserException,
			HttpException, NetworkUnusableException, IOException {
		userFeedNext = null;
		return getUserFeed(false, ioType);
	}

	private CardLink getUserFeed(boolean tail, ExcuteType ioType)
			throws HttpException, DataParserException,
			NetworkUnusableException, IOException {
		checkCardLink();
		// A cursor of "-1" skips the request and returns the link unchanged.
		if (userFeedNext == null || !userFeedNext.equals("-1")) {
			VoUserFeeds vo = api.getUserFeeds(userFeedNext, ioType);
			appendUserFeeds(vo, tail);
			checkCardLink();
		}
		return cardLink;
	}

	/**
	 * Appends the cards when tail is true; otherwise resets the link and places this page ahead of
	 * the head. A null response changes nothing.
	 */
	private void appendUserFeeds(VoUserFeeds vo, boolean tail) {
		if (vo != null) {
			List<FeedItemBvo> items = vo.getItems();
			// The cursor only moves on a non-empty page, so an empty page keeps the previous
			// cursor.
			if (items != null && items.size() > 0) {
				userFeedNext = vo.getNext();
				ArrayList<CardMeta> cardMetas = cardMetaBuilder
						.buildCardMetaList(items);
				if (tail)
					cardLink.append(cardMetas);
				else {
					cardLink.articleIds();
					cardLink.reset();
					cardLink.addBeforeHead(cardMetas);
				}
			}

			// On a refresh the headlines are replaced even when the page had no items.
			if (!tail)
				cardLink.setHeadLines(vo.getHeadlines());
		}
	}

	private void checkCardLink() {
		if (cardLink != null)
			cardLink.check();
	}
}
