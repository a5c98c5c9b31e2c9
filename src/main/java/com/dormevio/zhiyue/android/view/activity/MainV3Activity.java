/*
 * Main screen that shows cards as pages of a horizontal ViewPager, built on BaseCardMainActivity's
 * load hooks. A fresh load replaces the adapter, and a load-more only notifies it. The adapter
 * builds each page from a card atom with createView and requests more cards when paging nears the
 * end. An empty result switches the sliding menu to full-screen touch, and a non-empty one to
 * margin touch.
 */
package com.dormevio.zhiyue.android.view.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;

import com.dormevio.zhiyue.android.R;
import com.dormevio.zhiyue.android.model.meta.card.CardLink;
import com.dormevio.zhiyue.android.model.meta.card.CardMetaAtom;
import com.slidingmenu.lib.SlidingMenu;

public class MainV3Activity extends BaseCardMainActivity implements
		FrameActivity.FrameHeader3btn {

	private static final int ARTICLE_STATUS_CHANGE = 1;
	private ViewPager viewPager;
	private ArticleAdapter articleAdapter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The layout is set before super.onCreate, so it already exists when the base class's
		// onCreate runs.
		setContentView(R.layout.main_v3);
		super.onCreate(savedInstanceState);
		init();
	}

	private void init() {
		viewPager = (ViewPager) findViewById(R.id.main_pic);
		
		getCardLinkNew(true, true);
	}

	@Override
	protected void beforeReloadPage() {
		// Detaching the adapter makes the pager destroy its current pages before the reload
		// replaces them.
		if (viewPager != null)
			viewPager.setAdapter(null);
	}
	
	@Override
	protected void beforeGetCardLinkNew() {
		super.beforeGetCardLinkNew();
		findViewById(R.id.no_item_msg).setVisibility(View.GONE);
	}

	@Override
	protected void afterGetCardLinkNew(CardLink cardLink, boolean fromMemory) {
		super.afterGetCardLinkNew(cardLink, fromMemory);
		// With no cards there is no pager content to swipe, so the menu can be opened by swiping
		// anywhere.
		if (cardLink == null || cardLink.size() == 0) {
			mainMenuController.getSlidingMenu().setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);
		} else {
			mainMenuController.getSlidingMenu().setTouchModeAbove(SlidingMenu.TOUCHMODE_MARGIN);
			articleAdapter = new ArticleAdapter(cardLink);
			viewPager.setAdapter(articleAdapter);
			articleAdapter.notifyDataSetChanged();
		}
	}
	
	@Override
	protected void afterGetCardLinkMore(Integer count) {
		super.afterGetCardLinkMore(count);
		// A count of zero or less stops further loads; otherwise the existing adapter shows the
		// appended atoms.
		if (count <= 0)
			setHasMoreData(false);
		else {
			articleAdapter.notifyDataSetChanged();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The same constant serves as both request code and result code, and only that pair
		// refreshes the pages.
		if (requestCode == ARTICLE_STATUS_CHANGE
				&& resultCode == ARTICLE_STATUS_CHANGE && articleAdapter != null)
			articleAdapter.notifyDataSetChanged();
	}

	private class ArticleAdapter extends PagerAdapter {
		private CardLink cardData;

		public ArticleAdapter(CardLink cardData) {
			this.cardData = cardData;
		}

		@Override
		public int getCount() {
			return cardData.atomSize();
		}

		@Override
		public boolean isViewFromObject(View oneView, Object other) {
			return oneView == other;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {

			// 接近末尾时加载更多
			if (isHasMoreData() && !isGettingMore()
					&& viewPager.getAdapter().getCount() - position <= minCards) {
				getCardLinkMore();
			}
			CardMetaAtom article = cardData.getAtom(position);
			View view = createView(article);
			container.addView(view);
			return view;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			releaseView((View) object);
		}
	}

}
