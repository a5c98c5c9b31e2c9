/*
 * Shows up to three comment previews in three fixed slots, plus a link for the remaining comments.
 * It uses a CommentItemViewFactoryBase to bind each slot. setComments hides the whole block for a
 * null or empty list, fills the slots in list order, hides any unused slot and works out the link
 * text from the total count.
 */
package com.dormevio.zhiyue.android.view.commen;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dormevio.zhiyue.android.R;
import com.dormevio.zhiyue.android.model.meta.article.ArticleComment;

import java.util.List;

public class TribleCommentsView {
	final View commentRootView;
    final ViewGroup commentItem0;
    final ViewGroup commentItem1;
    final ViewGroup commentItem2;
    final TextView viewMoreComment;
    
    final CommentItemViewFactoryBase itemViewFactory;
    
    /**
     * When set, it is attached to every slot, filled or empty, on each setComments call.
     */
    View.OnClickListener commentItemClickListener = null;
    
    public TribleCommentsView(CommentItemViewFactoryBase itemViewFactoryBase, View root) {
    	this.commentRootView = root;
    	this.itemViewFactory = itemViewFactoryBase;
        
        commentItem0 = (ViewGroup) root.findViewById(R.id.comment_item_0);
        commentItem1 = (ViewGroup) root.findViewById(R.id.comment_item_1);
        commentItem2 = (ViewGroup) root.findViewById(R.id.comment_item_2);
     
        viewMoreComment = (TextView) root.findViewById(R.id.more_comments);
    }
    
    public TribleCommentsView(CommentItemViewFactoryBase itemViewFactoryBase, 
    			View root, View.OnClickListener commentItemClickListener) {
    	this (itemViewFactoryBase, root);
    	this.commentItemClickListener = commentItemClickListener;
    }
            	
    
    public void hide() {
    	commentRootView.setVisibility(View.GONE);
    }
    
    public void show() {
    	commentRootView.setVisibility(View.VISIBLE);
    }
    
	public void setViewMoreOnClickListener(View.OnClickListener l) {
		viewMoreComment.setOnClickListener(l);
	}
	
	public void setComments(int commentCount, List<ArticleComment>comments) {
		// An empty or null list hides the block and leaves the slots and link as they were.
		if (comments == null || comments.size() == 0) {
			hide();
			return;
		} else {
			show();
		}
		ArticleComment comment0 = comments.get(0);
		ArticleComment comment1 = null;
		ArticleComment comment2 = null;
		if(comments.size() > 1) {
			comment1 = comments.get(1);
		}
		if(comments.size() > 2) {
			comment2 = comments.get(2);
		}

		setCommentItem(commentItem0, comment0);
		setCommentItem(commentItem1, comment1);
		setCommentItem(commentItem2, comment2);
		// For example, commentCount 10 with 3 loaded comments shows "查看其它7条评论". The link appears
		// whenever commentCount exceeds the comments displayed, loaded or not.
		int commentUnshowCount = commentCount - Math.min(3, comments.size());
		// A total below the number shown, for example 2 with 3 loaded, gives -1 and hides the
		// link.
		if(commentUnshowCount > 0){
			viewMoreComment.setVisibility(View.VISIBLE);
			viewMoreComment.setText("查看其它" + commentUnshowCount + "条评论");
		} else {
			viewMoreComment.setVisibility(View.GONE);
		}
	}
    
    /**
     * The slot ViewGroup itself is passed to the factory as the row, so each slot must contain the
     * child ids that factory looks up.
     */
    private void setCommentItem(ViewGroup parent, ArticleComment comment){
    	if(commentItemClickListener != null) {
    		parent.setOnClickListener(commentItemClickListener);
    	}
    	if(comment == null){
    		parent.setVisibility(View.GONE);
    	}else{	
    		parent.setVisibility(View.VISIBLE);
    		// The return value is ignored because the factory binds the slot in place.
    		itemViewFactory.rebuild(parent, comment);
    	}
    }
}
