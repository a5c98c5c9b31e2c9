/*
 * Holds paging state for one clip id: a Clip whose next value is the offset of the following page,
 * and a CardLink of cards built so far. getNew fetches the first page, resets the link and adds
 * the cards at the head, along with headlines. getMore fetches from the stored offset and appends.
 * Both go api.getClip → buildClipAndArticles → reloadClip → buildCardMetaList and run under one
 * lock.
 */
package com.dormevio.zhiyue.android.model.manager;

import com.dormevio.zhiyue.android.api.ZhiyueApi;
import com.dormevio.zhiyue.android.api.io.exception.DataParserException;
import com.dormevio.zhiyue.android.api.io.exception.NetworkUnusableException;
import com.dormevio.zhiyue.android.api.model.meta.ClipItemPage;
import com.dormevio.zhiyue.android.model.exception.GetClipFailedException;
import com.dormevio.zhiyue.android.model.meta.card.CardLink;
import com.dormevio.zhiyue.android.model.meta.card.CardMeta;
import com.dormevio.zhiyue.android.model.meta.clip.Clip;
import com.dormevio.zhiyue.android.utils.Log;

import java.io.IOException;
import java.util.ArrayList;

import org.apache.http.HttpException;

public class ClipItemManager {

	static final String TAG = "ClipItemManager";

	final ZhiyueApi api;
	final ArticleManager articleManager;
	final CardMetaBuilder cardMetaBuilder;

	final String clipId;
	/**
	 * Null until the first successful fetch. After that, the first page's clip is kept and only
	 * its next offset is updated.
	 */
	Clip clip;

	CardLink cardLink;

	/**
	 * Serializes getNew and getMore over clip and cardLink; the plain getters read these fields
	 * without taking it.
	 */
	Object locker = new Object();

	public ClipItemManager(ZhiyueApi api, ArticleManager articleManager, CardMetaBuilder cardMetaBuilder, String clipId) {
		this.api = api;
		this.articleManager = articleManager;
		this.cardMetaBuilder = cardMetaBuilder;

		this.clipId = clipId;
	}

	public String getClipId() {
		return clipId;
	}

	public Clip getClip() {
		return clip;
	}

	public CardLink getCardLink() {
		return cardLink;
	}

	/**
	 * 获取最上面的文章，会把下面的文章丢弃掉
	 * 
	 * @return
	 * @throws NetworkUnusableException
	 * @throws IOException
	 * @throws GetClipFailedException
	 * @throws DataParserException
	 * @throws HttpException
	 */
	public CardLink getNew() throws NetworkUnusableException, IOException, GetClipFailedException, DataParserException, HttpException {
		// Holds the lock for the whole request and update.
		synchronized (locker) {
			return getNewImpl();
		}
	}

	/**
	 * 获取更多新闻，注意，cardlink有可能没有重设，客户端还可以使用
	 * 
	 * @throws IOException
	 * @throws NetworkUnusableException
	 * 
	 * @throws DataParserException
	 * @throws GetClipFailedException
	 * @throws HttpException
	 */
	public int getMore() throws NetworkUnusableException, IOException, GetClipFailedException, DataParserException, HttpException {
		// Returns the number of cards appended, or -1 when no further page exists.
		synchronized (locker) {
			return getMoreImpl();
		}
	}

	private int getMoreImpl() throws GetClipFailedException, HttpException, DataParserException,
			NetworkUnusableException, IOException {
		// A null offset, when no clip has been loaded yet, requests the first page.
		String offset = null;
		if (clip != null)
			offset = clip.getNext();

		// A next value of "-1" ends paging: -1 is returned without sending a request.
		if ("-1".equals(offset))
			return -1;

		// 获取文章
		CardMetaBuilder.Result result = reloadClip(offset);

		// 更新缓存
		if (cardLink == null)
			cardLink = new CardLink(clipId);

		// Cards use the stored clip instead of the Result's clip, so every card of this manager
		// shares one Clip instance.
		ArrayList<CardMeta> cardMetaList = cardMetaBuilder.buildCardMetaList(clip, result.getArticles());

		cardLink.append(cardMetaList);

		// Can be smaller than the page size, since articles that failed to build are skipped.
		return cardMetaList.size();

	}

	private CardLink getNewImpl() throws GetClipFailedException, HttpException, DataParserException,
			NetworkUnusableException, IOException {
		// 获取文章
		CardMetaBuilder.Result result = reloadClip(null);

		// 更新缓存
		resetCardLink();

		// The fetch runs before the reset, so a failed request throws and leaves the existing
		// cards in place.
		Log.d(TAG, "get clip " + clipId);

		cardLink.addBeforeHead(cardMetaBuilder.buildCardMetaList(clip, result.getArticles()));

		// 更新标题头条
		cardLink.setHeadLines(result.getHeadLines());

		return cardLink;
	}

	private CardMetaBuilder.Result reloadClip(String offset) throws NetworkUnusableException, IOException,
			GetClipFailedException, DataParserException, HttpException {
		// Meta comes from the first page only, while the next offset is always taken from the
		// latest page.
		CardMetaBuilder.Result result = getMoreClip(offset);

		// 更新clip缓存
		if (clip == null)
			clip = result.getClip();

		clip.setNext(result.getClip().getNext());
		return result;
	}

	private CardMetaBuilder.Result getMoreClip(String offset) throws GetClipFailedException, HttpException,
			DataParserException, NetworkUnusableException, IOException {
		// 获取N篇文章
		ClipItemPage articleDetailPage = api.getClip(clipId, offset, true);
		// A null page becomes GetClipFailedException naming the clip id and offset.
		if (articleDetailPage == null)
			throw new GetClipFailedException("clipid = " + clipId + ", offset = " + offset);

		// This manager's clip id is the fallback when the page has no ClipInfo of its own.
		return cardMetaBuilder.buildClipAndArticles(articleDetailPage, clipId);
	}

	private void resetCardLink() {
		// An existing link is reset instead of replaced, so references handed out earlier by
		// getNew or getCardLink stay the live one.
		if (cardLink == null)
			cardLink = new CardLink(clipId);
		else
			cardLink.reset();
	}

	private void checkCardLink(CardLink cardLink) {
		if (cardLink != null)
			cardLink.check();
	}
}
