/*
 * Binds one ArticleComment to a comment row in the constructor. Child views are looked up once and
 * cached in a ViewHolder kept in the root's tag. The constructor fills in the user name, a
 * friendly creation time and the avatar, then hands the comment body to a CommentContentView. Its
 * text or audio subview is exposed through the getters, so each bind builds a new instance.
 */
package com.dormevio.zhiyue.android.view.commen;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.dormevio.zhiyue.android.R;
import com.dormevio.zhiyue.android.model.meta.article.ArticleComment;
import com.dormevio.zhiyue.android.utils.DateUtils;
import com.dormevio.zhiyue.android.utils.StringUtils;
import com.dormevio.zhiyue.android.utils.bitmap.ImageWorker;
import com.dormevio.zhiyue.android.utils.bitmap.ZhiyueScopedImageFetcher;

public class ArticleCommentItemView {
	final ViewHolder viewHolder;
	final View root;
	final ArticleComment comment;
	final CommentContentView commentContentView;
	
	public ArticleCommentItemView(View root, ArticleComment comment, ZhiyueScopedImageFetcher imageFetcher) {
		this.comment = comment;
		this.root = root;
		// A root that already carries a tag is treated as previously bound and its holder is
		// reused. Any tag that is not this ViewHolder would fail the cast.
		Object tag = root.getTag();
		if(tag == null) {
			viewHolder = new ViewHolder();
			viewHolder.imageView = (ImageView) root.findViewById(R.id.user_avatar);
			viewHolder.userNameView = (TextView) root.findViewById(R.id.user_name);
			viewHolder.commentTimeView = (TextView) root.findViewById(R.id.comment_time);
			viewHolder.commentFieldView = root.findViewById(R.id.comment_field);
			root.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder)tag;
		}
		
		viewHolder.userNameView.setText(comment.getUserName());
		viewHolder.commentTimeView.setText(DateUtils.friendDate(comment.getCreateTime()));
		// A blank image id starts no avatar load and clears the avatar a reused row still shows.
		if(StringUtils.isNotBlank(comment.getUserImageId())){
			imageFetcher.loadImage(comment.getUserImageId(), 0, 0, viewHolder.imageView);
		} else {
			ImageWorker.cancelWork(viewHolder.imageView);
			viewHolder.imageView.setImageDrawable(null);
		}
		
		// CommentContentView keeps its own holder in the tag of commentFieldView, a different view
		// from root, so the two cached holders do not overwrite each other.
		commentContentView = 
				new CommentContentView(viewHolder.commentFieldView, comment);
	}
	
	public View getRoot() {
		return root;
	}
	
	/**
	 * Null for audio comments; only the subview matching the comment type is created.
	 */
	public CommentTextView getCommentTextView() {
		return commentContentView.getCommentTextView();
	}
	
	/**
	 * Null for text (type 0) comments.
	 */
	public CommentAudioView getCommentAudioView() {
		return commentContentView.getCommentAudioView();
	}
	
	private class ViewHolder {
		ImageView imageView;
		TextView userNameView;
		TextView commentTimeView;
		View commentFieldView;
	}
}
