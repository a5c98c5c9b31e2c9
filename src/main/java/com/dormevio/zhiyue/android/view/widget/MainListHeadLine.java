/*
 * Shows a card's headlines as a swipeable pager of images, with a title line and a row of
 * indicator dots. setData stores the card and its headline list, which the inner adapter and page
 * listener both read. The adapter builds one image page per headline, and the listener keeps the
 * title and dots in step with the current page. Taps on a page and pager scroll-state changes go
 * out through the Callback given at construction, and getView returns the inflated root for the
 * caller to place.
 */
package com.dormevio.zhiyue.android.view.widget;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dormevio.zhiyue.android.R;
import com.dormevio.zhiyue.android.api.model.meta.HeadLine;
import com.dormevio.zhiyue.android.model.meta.card.CardLink;
import com.dormevio.zhiyue.android.model.meta.card.CardMetaAtom;
import com.dormevio.zhiyue.android.utils.bitmap.ZhiyueScopedImageFetcher;

import java.util.List;

public class MainListHeadLine {
	/**
	 * One dot per headline, rebuilt by resetIndicator; onPageSelected indexes it by page position,
	 * so its length must match data.
	 */
	ImageView[] navImageViews;
	final RelativeLayout holder;
	final ViewPager pager;
	final TextView title;
	final LinearLayout nav;

	final LayoutInflater inflater;
	final Context context;

	List<HeadLine> data;
	CardLink cardLink;
	HeadLineAdapter headLineAdapter;

	private final int width;
	private final int height;
	private static final float ratio = 9F / 16F;
	final ZhiyueScopedImageFetcher imageFetcher;
	Callback callback;

	static final String TAG = "MainListHeadLine";

	public MainListHeadLine(Context context, int width, ZhiyueScopedImageFetcher imageFetcher, Callback callback) {
		this.callback = callback;
		this.context = context;
		this.imageFetcher = imageFetcher;
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.width = width;
		// Pager height keeps a 16:9 frame: a width of 720 gives (int)(720 * 0.5625) = 405 pixels,
		// and the same size is asked of the image fetcher.
		height = (int) (width * ratio);
		rootView = (ViewGroup) inflater.inflate(R.layout.headline, null);
		holder = (RelativeLayout) rootView.findViewById(R.id.headline);
		pager = (ViewPager) rootView.findViewById(R.id.headline_pager);
		title = (TextView) rootView.findViewById(R.id.headline_title);
		nav = (LinearLayout) rootView.findViewById(R.id.headline_nav);
		pager.getLayoutParams().height = height;
		pager.setOnPageChangeListener(new HeadLineChangeListener());
	}

	ViewGroup rootView;

	/**
	 * Returns true when the lists differ in size or in any element by equals, in order; for [a, b]
	 * against [a, c] it returns true at index 1. Both lists must be non-null.
	 */
	private boolean diff(List<HeadLine> data1, List<HeadLine> data2) {
		if (data1.size() != data2.size()) {
			return true;
		}

		for (int i = 0; i < data1.size(); i++) {
			HeadLine headLine1 = data1.get(i);
			HeadLine headLine2 = data2.get(i);
			if (!headLine1.equals(headLine2)) {
				return true;
			}
		}

		return false;
	}

	public void setData(CardLink cardLink) {
		this.cardLink = cardLink;
		List<HeadLine> newData = cardLink.getHeadLines();
		// Stays true on the first call; later it is false only when the headlines match in count
		// and order, so the existing dots and current page are kept.
		boolean needRefresh = true;
		if (data == null) {
			data = newData;
		} else {
			needRefresh = diff(data, newData);
			data = newData;
		}

		// The adapter is created once and kept. Later data reaches the pages through
		// notifyDataSetChanged, told here before resetIndicator moves the pager.
		if (headLineAdapter == null) {
			headLineAdapter = new HeadLineAdapter();
			pager.setAdapter(headLineAdapter);
		} else {
			headLineAdapter.notifyDataSetChanged();
		}

		if (needRefresh) {
			resetIndicator();
		}
	}

	public void notifyDataSetChanged() {
		headLineAdapter.notifyDataSetChanged();
	}

	public ViewGroup getView() {
		return rootView;
	}

	/**
	 * Expects at least one headline, since it reads data.get(0). Old dots are removed before new
	 * ones are built, so repeated calls do not stack them, and the pager returns to page 0 with
	 * the first dot focused. All dots share one LayoutParams with a left margin of the edge size.
	 */
	private void resetIndicator() {
		int imageSize = context.getResources().getDimensionPixelSize(R.dimen.headline_pager_indicator_size);
		int imageEdge = context.getResources().getDimensionPixelSize(R.dimen.headline_pager_indicator_edge);
		LinearLayout.LayoutParams navImageParams = new LinearLayout.LayoutParams(imageSize, imageSize);
		navImageParams.setMargins(imageEdge, 0, 0, 0);
		if (navImageViews != null) {
			for (int j = 0; j < navImageViews.length; j++) {
				nav.removeView(navImageViews[j]);
			}
		}
		{
			navImageViews = new ImageView[data.size()];
		}
		pager.setCurrentItem(0);
		title.setText(data.get(0).getTitle());
		for (int i = 0; i < data.size(); i++) {
			ImageView navImageView = new ImageView(context);
			navImageView.setLayoutParams(navImageParams);
			navImageViews[i] = navImageView;
			if (i == 0) {
				navImageViews[i].setBackgroundResource(R.drawable.indicator_headline_pager_focus);
			} else {
				navImageViews[i].setBackgroundResource(R.drawable.indicator_headline_pager_normal);
			}
			nav.addView(navImageViews[i]);
		}
	}

	private class HeadLineAdapter extends PagerAdapter {

		@Override
		public int getCount() {
			return data.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		/**
		 * Each page is inflated fresh and is itself the key object returned, which is why
		 * isViewFromObject compares by identity.
		 */
		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			View view = inflater.inflate(R.layout.headline_item, null);

			ImageView image = (ImageView) view.findViewById(R.id.img);

			imageFetcher.loadImage(data.get(position).getImageId(), width, height, image);

			container.addView(view);

			// The click target is the card atom whose id matches the headline's item id; without a
			// match the page has no click action.
			final CardMetaAtom atom = cardLink.getAtom(data.get(position).getItemId());
			if (atom != null) {
				view.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						callback.onPageClick(atom);
					}

				});
			} else {
				view.setOnClickListener(null);
			}

			return view;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
		}

		@Override
		public int getItemPosition(Object object) {
			// POSITION_NONE makes the pager drop and rebuild every page on notifyDataSetChanged,
			// so changed images and click targets show.
			return POSITION_NONE;
		}

	}

	private class HeadLineChangeListener implements ViewPager.OnPageChangeListener {

		@Override
		public void onPageScrollStateChanged(int state) {
			callback.onPageScrollStateChanged(state);
		}

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

		}

		@Override
		public void onPageSelected(int position) {
			// Sets the focus dot at the selected position and the normal dot at every other index.
			title.setText(data.get(position).getTitle());
			for (int i = 0; i < navImageViews.length; i++) {
				navImageViews[position].setBackgroundResource(R.drawable.indicator_headline_pager_focus);
				if (position != i) {
					navImageViews[i].setBackgroundResource(R.drawable.indicator_headline_pager_normal);
				}
			}
		}

	}

	public interface Callback {

		void onPageClick(CardMetaAtom atom);

		void onPageScrollStateChanged(int state);

	}
}
