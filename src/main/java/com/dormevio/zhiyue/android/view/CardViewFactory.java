/*
 * Per-activity facade over a CardViewBuilder, which it creates from the activity and owns. View
 * release and image draw-size queries are forwarded unchanged. createView picks or reuses a
 * template view through the builder, then fills it in two passes: the video/image part, then the
 * text. Both passes use the ViewHolder stored in the view's tag.
 */
package com.dormevio.zhiyue.android.view;

import android.app.Activity;
import android.view.View;

import com.dormevio.zhiyue.android.api.model.meta.ImageInfo;
import com.dormevio.zhiyue.android.model.meta.card.CardMetaAtom;
import com.dormevio.zhiyue.android.utils.bitmap.ImageUtils;
import com.dormevio.zhiyue.android.utils.bitmap.ImageWorker;

/**
 * 布局视图工厂类
 * 
 */
public class CardViewFactory {

	private final String TAG = "CardViewFactory";

	private CardViewBuilder cardViewBuilder;

	public CardViewFactory(Activity activity) {
		cardViewBuilder = new CardViewBuilder(activity);
	}
	public void releaseView(View view){
		cardViewBuilder.releaseView(view);
	}
	public ImageUtils.ImageDrawInfo getFullPicDrawInfo(ImageInfo imageInfo){
		return cardViewBuilder.getFullPicDrawInfo(imageInfo);
	}
	public ImageUtils.ImageDrawInfo getHalfPicDrawInfo(ImageInfo imageInfo){
		return cardViewBuilder.getHalfPicDrawInfo(imageInfo);
	}
	/**
	 * 根据metaInfo创建布局（正文+图片）
	 * 
	 * @param priorView
	 * @param articleMeta
	 * @return
	 */
	public View createView(final View priorView,final CardMetaAtom articleMeta,CardViewBuilder.CardTypeDecider cardTypeDecider,ImageWorker.ImageQuery.Callback callback,String queryType) {
		// The returned view must carry a CardViewBuilder.ViewHolder as its tag; otherwise the cast
		// on the next line throws ClassCastException.
		View view = cardViewBuilder.selectViewTemplate(priorView, articleMeta, cardTypeDecider,callback);	
		CardViewBuilder.ViewHolder holder = (CardViewBuilder.ViewHolder) view.getTag();			
		cardViewBuilder.setArticleVideoImage(articleMeta, holder);		
		cardViewBuilder.setViewText(articleMeta, holder);
		return view;
	}
	
}
