/*
 * Creates or re-binds article comment list rows. create inflates comment_list_item when no
 * reusable view is given and then delegates to rebuild. rebuild caches the child views in a
 * tag-held ViewHolder and fills in the name, time and avatar. It then lets the base class lay out
 * the text or audio body and wire audio playback. It does the same binding as
 * ArticleCommentItemView, but returns the row for list adapters.
 */
package com.dormevio.zhiyue.android.view.commen;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.dormevio.zhiyue.android.R;
import com.dormevio.zhiyue.android.model.ZhiyueModel;
import com.dormevio.zhiyue.android.model.meta.article.ArticleComment;
import com.dormevio.zhiyue.android.utils.DateUtils;
import com.dormevio.zhiyue.android.utils.StringUtils;
import com.dormevio.zhiyue.android.utils.audio.AudioPlayMap;
import com.dormevio.zhiyue.android.utils.bitmap.ImageWorker;
import com.dormevio.zhiyue.android.utils.bitmap.ZhiyueScopedImageFetcher;

public class ArticleCommentItemViewFactory extends CommentItemViewFactoryBase {

	final ZhiyueScopedImageFetcher imageFetcher;
	final LayoutInflater inflater;
	public ArticleCommentItemViewFactory(Context context, ZhiyueModel zhiyueModel,
										 ZhiyueScopedImageFetcher imageFetcher, AudioPlayMap players,
										 LayoutInflater inflater) {
		super(context, zhiyueModel, players);
		this.imageFetcher = imageFetcher;
		this.inflater = inflater;
	}

	/**
	 * 重构convertView置入新的comment数据并返回
	 */
	@Override
	public View rebuild(View convertView, ArticleComment comment) {
		// rebuild dereferences convertView directly, so a null view must go through create, which
		// inflates one first.
		View commentListItem = convertView;
		ViewHolder viewHolder;
		Object tag = commentListItem.getTag();
		if (tag == null) {
			viewHolder = new ViewHolder();
			viewHolder.imageView = (ImageView) commentListItem.findViewById(R.id.user_avatar);
			viewHolder.userNameView = (TextView) commentListItem.findViewById(R.id.user_name);
			viewHolder.commentTimeView = (TextView) commentListItem.findViewById(R.id.comment_time);
			viewHolder.commentContentView = commentListItem.findViewById(R.id.comment_field);
			commentListItem.setTag(viewHolder);
		}else {
			viewHolder = (ViewHolder)tag;
		}
		
		viewHolder.userNameView.setText(comment.getUserName());
		viewHolder.commentTimeView.setText(DateUtils.friendDate(comment.getCreateTime()));
		// A blank image id cancels any pending load and clears the drawable. Otherwise a recycled
		// row would keep, or later receive, the previous comment's avatar.
		if(StringUtils.isNotBlank(comment.getUserImageId())){
			imageFetcher.loadImage(comment.getUserImageId(), 0, 0, viewHolder.imageView);
		} else {
			ImageWorker.cancelWork(viewHolder.imageView);
			viewHolder.imageView.setImageDrawable(null);
		}
		// This builds the body views on comment_field and, for type 1 comments, attaches the play,
		// pause and continue handlers.
		super.initCommentContent(viewHolder.commentContentView, comment);
	
		return commentListItem;
	}
	
	/**
	 * 重用convertView置入comment并返回
	 */
	public View create(View convertView, ArticleComment comment) {
		View commentListItem = convertView;

		if (commentListItem == null)  {
			// 没有可重用视图，新建一个
			commentListItem = inflater.inflate(R.layout.comment_list_item, null);
		} 
		
		return rebuild(commentListItem, comment);
	}
	
	private class ViewHolder {
		ImageView imageView;
		TextView userNameView;
		TextView commentTimeView;
		View commentContentView;
	}
}
