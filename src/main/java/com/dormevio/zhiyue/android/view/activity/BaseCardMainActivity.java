/*
 * Supplies the card-list behaviour shared by main screens, driven by the base class's fetch hooks:
 * a new fetch shows the loading field, and its result hides it and toggles the empty-list message.
 * A load-more request is bracketed by the getting-more flag. Fetch errors become user messages.
 * Card views come from a lazily created factory, using a decider built from the application's card
 * mode in onCreate, and each card opens its article when clicked.
 */
package com.dormevio.zhiyue.android.view.activity;

import android.os.Bundle;
import android.view.View;

import com.dormevio.zhiyue.android.R;
import com.dormevio.zhiyue.android.ZhiyueApplication;
import com.dormevio.zhiyue.android.api.io.exception.NetworkUnusableException;
import com.dormevio.zhiyue.android.model.meta.card.CardLink;
import com.dormevio.zhiyue.android.model.meta.card.CardMetaAtom;
import com.dormevio.zhiyue.android.model.transform.ArticleAbstractTransform;
import com.dormevio.zhiyue.android.utils.MessageUtils;
import com.dormevio.zhiyue.android.utils.ViewUtils;
import com.dormevio.zhiyue.android.utils.bitmap.ImageWorker;
import com.dormevio.zhiyue.android.utils.video.VideoPlayer;
import com.dormevio.zhiyue.android.view.CardViewBuilder;
import com.dormevio.zhiyue.android.view.CardViewFactory;

public abstract class BaseCardMainActivity extends BaseMainActivity implements FrameActivity.FrameHeader3btn {

	private ArticleAbstractTransform articleAbstractTransform;
	protected CardViewBuilder.CardTypeDecider cardTypeDecider;
	protected CardViewFactory cardViewFactory;
	
	protected int minCards;
	
	@Override
	public void onCreate(Bundle args) {
		super.onCreate(args);
		// Builds cardTypeDecider, which the one- and three-argument createView overloads pass on,
		// so views should only be created after onCreate.
		init();
	}
	
	private void init() {
		articleAbstractTransform = ((ZhiyueApplication)getApplication()).getArticleAbstractTransform();
		cardTypeDecider = new CardViewBuilder.CardTypeDecider(this, ((ZhiyueApplication)getApplication()).getCardMode());
	}
	
	@Override
	protected void beforeGetCardLinkNew() {
		ViewUtils.showLoadingField(this);
	}
	
	@Override
	protected void beforeGetCardLinkMore() {
		// Set for the length of a load-more request; afterGetCardLinkMore clears it.
		setGettingMore(true);
        ViewUtils.hideLoadingField(this);
	}
	
	@Override
	protected void afterGetCardLinkNew(CardLink cardLink, boolean isFromCache) {
        ViewUtils.hideLoadingField(this);
        if (cardLink == null || cardLink.size() == 0) {
            findViewById(R.id.no_item_msg).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.no_item_msg).setVisibility(View.GONE);
            // Integer division, so 10 cards give 3 and 2 cards give 0; an empty result leaves the
            // previous value untouched.
            minCards = cardLink.size() / 3;
        }
	}
	
	@Override
	protected void afterGetCardLinkNewError(Exception e) {
		ViewUtils.hideLoadingField(this);
		// A network-unusable exception gets its own notice, a message equal to "error type" in any
		// case is shown on its own, and any other message is appended to the failure text. A null
		// exception or null message shows the plain failure text.
		if (e != null) {
			if (e instanceof NetworkUnusableException) {
				MessageUtils.notifyNetWorkUnusable(this);
			} else if (e.getMessage() != null){
				if (e.getMessage().equalsIgnoreCase("error type")) {
					MessageUtils.notifyFailed(this, "error type");
				} else {
				MessageUtils.notifyFailed(this, "获取数据失败："+ e.getMessage());
				}
			}else {
				MessageUtils.notifyFailed(this, "获取数据失败");
			}
		} else {
			MessageUtils.notifyFailed(this, "获取数据失败");
		}
	}
	
	@Override
	protected void afterGetCardLinkMoreError(Exception e) {
	}
	
	@Override
	protected void afterGetCardLinkMore(Integer total) {
		setGettingMore(false);
	}
	
	protected View createView(final CardMetaAtom article) {
		return createView(null, article, null);
	}
	
	protected View createView(View view, final CardMetaAtom article, ImageWorker.ImageQuery.Callback callBack) {
		return createView(view, article, cardTypeDecider, callBack);
	}
	
	/**
	 * The view argument may be null, as the one-argument overload passes; it goes to the factory
	 * along with getDataType().
	 */
	protected View createView(View view, final CardMetaAtom article, CardViewBuilder.CardTypeDecider cardTypeDecider, ImageWorker.ImageQuery.Callback callBack) {
		// Created on first use by either createView or releaseView, so both share one factory.
		if (cardViewFactory == null) {
			cardViewFactory = new CardViewFactory(this);
		}
		View cardView = cardViewFactory.createView(view, article, cardTypeDecider, callBack, getDataType());
		
		// Only layouts containing feed_img get this listener; a video article plays its video here
		// instead of opening the article.
		final View pic = cardView.findViewById(R.id.feed_img);
		if (pic != null) {
			pic.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (article.getArticle().getContent().containsVideo()) {
						VideoPlayer player = new VideoPlayer(article.getArticle().getContent().getVideoHint().getSrc(),BaseCardMainActivity.this);
						player.play();
					} else {
						gotoArticle(article);
					}
				}
			});
		}
		
		cardView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				gotoArticle(article);
			}
		});
		return cardView;
	}
	
	protected void releaseView(View view) {
		if (cardViewFactory == null) {
			cardViewFactory = new CardViewFactory(this);
		}
		cardViewFactory.releaseView(view);
	}
}
