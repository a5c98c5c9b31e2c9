/*
 * Turns an article's card data into a card view. CardTypeDecider picks a template from the
 * picture's shape, and selectViewTemplate reuses or inflates that template and caches its child
 * views in a ViewHolder. setViewText and setArticleVideoImage then fill the holder. Picture sizes
 * come from the card width, computed once in the constructor, and releaseView detaches a card and
 * cancels its image load.
 */
package com.dormevio.zhiyue.android.view;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.dormevio.zhiyue.android.R;
import com.dormevio.zhiyue.android.ZhiyueApplication;
import com.dormevio.zhiyue.android.api.model.meta.ImageInfo;
import com.dormevio.zhiyue.android.model.meta.article.Article;
import com.dormevio.zhiyue.android.model.meta.card.CardMetaAtom;
import com.dormevio.zhiyue.android.utils.DateUtils;
import com.dormevio.zhiyue.android.utils.StringUtils;
import com.dormevio.zhiyue.android.utils.bitmap.ImageUtils;
import com.dormevio.zhiyue.android.utils.bitmap.ImageWorker;
import com.dormevio.zhiyue.android.utils.bitmap.ZhiyueScopedImageFetcher;

/**
 * Builds the card of one article from a template: text only, a full-width picture above the text
 * (a wide picture), or a half-width picture beside it (a tall one). A card's views are kept in its
 * ViewHolder tag, so a released card of the same template can be filled again.
 */
public class CardViewBuilder {

	/** Picks the template of an article's card. */
	public static class CardTypeDecider {

		/** The app's card modes; the standard one is the only one. */
		public enum CardMode {
			STANDARD
		}

		public CardTypeDecider(Context context, CardMode cardMode) {
		}

		/** TEXT without a sized picture, FULL_PIC for a picture at least as wide as high, else HALF_PIC. */
		public CardType decide(CardMetaAtom atom) {
			ImageInfo info = pictureInfo(atom.getArticle());
			// A picture with no size, or a zero or negative one, gives a text card, since its
			// aspect cannot be computed.
			if (info == null || info.getWidth() <= 0 || info.getHeight() <= 0) {
				return CardType.TEXT;
			}
			// Example: 800x600 gives FULL_PIC and 600x800 gives HALF_PIC; a square picture counts
			// as wide.
			return info.getWidth() >= info.getHeight() ? CardType.FULL_PIC : CardType.HALF_PIC;
		}
	}

	public enum CardType {
		TEXT(R.layout.card_text), FULL_PIC(R.layout.card_full_pic), HALF_PIC(R.layout.card_half_pic);

		final int layout;

		CardType(int layout) {
			this.layout = layout;
		}
	}

	public static class ViewHolder {
		CardType type;
		TextView title;
		TextView summary;
		TextView source;
		ImageView picture;
		View videoMark;
		/**
		 * The image-load callback of the current bind, replaced on every selectViewTemplate call.
		 */
		ImageWorker.ImageQuery.Callback callback;
	}

	private final LayoutInflater inflater;
	private final ZhiyueScopedImageFetcher imageFetcher;
	/** The width a card's content has: the screen less the card's margins. */
	private final int cardWidth;

	public CardViewBuilder(Activity activity) {
		ZhiyueApplication application = (ZhiyueApplication) activity.getApplication();
		inflater = activity.getLayoutInflater();
		imageFetcher = application.createScopedImageFetcher();
		// Example: a 1080-pixel screen with a 16-pixel card margin gives 1080 - 32 = 1048 pixels.
		cardWidth = application.getDisplayMetrics().widthPixels
				- 2 * activity.getResources().getDimensionPixelSize(R.dimen.card_margin);
	}

	/** The card picture: the article's image (the video's still when it has a video). */
	static ImageInfo pictureInfo(Article article) {
		return article == null ? null : article.getImageInfo(article.getImageId());
	}

	/** Reuses priorView when it holds the same template, else inflates the template. */
	public View selectViewTemplate(View priorView, CardMetaAtom atom, CardTypeDecider cardTypeDecider,
			ImageWorker.ImageQuery.Callback callback) {
		CardType type = cardTypeDecider.decide(atom);
		View view = priorView;
		// Inflates when there is no view to reuse, when its tag is not a holder, or when it was
		// built for another template. Otherwise the prior view and its holder are kept.
		if (view == null || !(view.getTag() instanceof ViewHolder) || ((ViewHolder) view.getTag()).type != type) {
			view = inflater.inflate(type.layout, null);
			ViewHolder holder = new ViewHolder();
			holder.type = type;
			holder.title = (TextView) view.findViewById(R.id.card_title);
			holder.summary = (TextView) view.findViewById(R.id.card_summary);
			holder.source = (TextView) view.findViewById(R.id.card_source);
			holder.picture = (ImageView) view.findViewById(R.id.feed_img);
			holder.videoMark = view.findViewById(R.id.video_mark);
			view.setTag(holder);
		}
		((ViewHolder) view.getTag()).callback = callback;
		return view;
	}

	/** Sizes the picture view to the template and loads the picture; marks a video. */
	public void setArticleVideoImage(CardMetaAtom atom, ViewHolder holder) {
		// Templates without a feed_img view are left untouched here.
		if (holder.picture == null) {
			return;
		}
		Article article = atom.getArticle();
		ImageInfo info = pictureInfo(article);
		// Any template other than FULL_PIC gets the half-width size.
		ImageUtils.ImageDrawInfo drawInfo = holder.type == CardType.FULL_PIC ? getFullPicDrawInfo(info)
				: getHalfPicDrawInfo(info);
		ViewGroup.LayoutParams params = holder.picture.getLayoutParams();
		params.width = drawInfo.getWidth();
		params.height = drawInfo.getHeight();
		// The view is sized before the load starts, and the image is requested at that same width
		// and height.
		holder.picture.setLayoutParams(params);
		// The overload without a callback is used when the caller passed no callback.
		if (holder.callback == null) {
			imageFetcher.loadImage(article.getImageId(), drawInfo.getWidth(), drawInfo.getHeight(), holder.picture);
		} else {
			imageFetcher.loadImage(article.getImageId(), drawInfo.getWidth(), drawInfo.getHeight(), holder.picture,
					holder.callback);
		}
		holder.videoMark.setVisibility(article.getContent() != null && article.getContent().containsVideo()
				? View.VISIBLE : View.GONE);
	}

	public void setViewText(CardMetaAtom atom, ViewHolder holder) {
		Article article = atom.getArticle();
		holder.title.setText(atom.getArticleTitle());
		String summary = article.getContent() == null ? null : article.getContent().getSummary();
		holder.summary.setText(StringUtils.isBlank(summary) ? "" : summary);
		// Two spaces separate the source name from the date; a blank name leaves only the date.
		String source = StringUtils.isBlank(article.getSourceName()) ? "" : article.getSourceName() + "  ";
		holder.source.setText(source + DateUtils.friendDate(article.getArticleTime()));
	}

	/** Takes the card out of its container and stops and drops its picture. */
	public void releaseView(View view) {
		// Detached first, because a view may have only one parent.
		if (view.getParent() instanceof ViewGroup) {
			((ViewGroup) view.getParent()).removeView(view);
		}
		if (view.getTag() instanceof ViewHolder) {
			ImageView picture = ((ViewHolder) view.getTag()).picture;
			if (picture != null) {
				// Cancelling the pending load and clearing the drawable keep a late bitmap from
				// landing on a card that now shows another article.
				ImageWorker.cancelWork(picture);
				picture.setImageDrawable(null);
			}
		}
	}

	/** The whole card width, at the picture's aspect, at most twice as high as wide. */
	public ImageUtils.ImageDrawInfo getFullPicDrawInfo(ImageInfo imageInfo) {
		return scale(imageInfo, cardWidth);
	}

	/** Half the card width, at the picture's aspect, at most twice as high as wide. */
	public ImageUtils.ImageDrawInfo getHalfPicDrawInfo(ImageInfo imageInfo) {
		return scale(imageInfo, cardWidth / 2);
	}

	private static ImageUtils.ImageDrawInfo scale(ImageInfo imageInfo, int width) {
		// Without a usable picture width, the picture is drawn square.
		int height = width;
		if (imageInfo != null && imageInfo.getWidth() > 0) {
			// The long product avoids int overflow, and the cap keeps the height at most twice the
			// width. Example: width 500 and a 1000x600 picture give 300; a 100x1000 picture gives
			// 5000, capped to 1000.
			height = Math.min(width * 2, (int) ((long) width * imageInfo.getHeight() / imageInfo.getWidth()));
		}
		return new ImageUtils.ImageDrawInfo(width, height);
	}
}
