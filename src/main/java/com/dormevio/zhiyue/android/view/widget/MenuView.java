/*
 * Builds the side menu panel: a user header, a settings button and a list into which MenuItemView
 * rows are added. setSelectedMenu tracks one selected row, restyling the previous one back to
 * normal before highlighting the new one. Through that method, at most one row shows as selected.
 * setUserInfo fills the header avatar and name from VIP state or the current user, and the two
 * listener setters attach click handling to the header and the settings button.
 */
package com.dormevio.zhiyue.android.view.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dormevio.zhiyue.android.R;
import com.dormevio.zhiyue.android.ZhiyueApplication;
import com.dormevio.zhiyue.android.model.meta.user.User;
import com.dormevio.zhiyue.android.utils.StringUtils;
import com.dormevio.zhiyue.android.utils.bitmap.ZhiyueScopedImageFetcher;

public class MenuView extends LinearLayout {

	private LinearLayout menuList;
	private MenuItemView currentSelectedView;
	
	public MenuView(Context context) {
		super(context);
		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.in_menu, this);
		menuList = (LinearLayout) findViewById(R.id.menu_list);
	}
	
	public void addMenuItem(MenuItemView menuItem) {
		// A row already in the list is removed first, so it moves to the end instead of gaining a
		// second parent.
		if (menuItem.getParent() != null) {
			menuList.removeView(menuItem);
		}
		menuList.addView(menuItem);
	}
	
	public void addMenuItem(MenuItemView menuItem, int location) {
		menuList.addView(menuItem, location);
	}
	
	public void removeMenuItem(MenuItemView menuItem) {
		menuList.removeView(menuItem);
	}
	
	public void setSelectedMenu(MenuItemView menuItem) {
		if (currentSelectedView != null) {
			recoverSelectedMenu(currentSelectedView);
		}
		menuItem.setSelected(true);
		currentSelectedView = menuItem;
		// The row's first child is the content inflated into it, which carries the background, the
		// title view and the padding.
		View contentView = menuItem.getChildAt(0);
		// Padding is set again after the background change because a new background drawable can
		// supply its own padding; at density 1.5 the left becomes (int)(24 + 0.5) = 24 and the
		// right (int)(9 + 0.5) = 9 pixels.
		contentView.setBackgroundResource(R.drawable.bg_menu_list_item_selected);
		((TextView) contentView.findViewById(R.id.item_title)).setTextColor(getResources().getColor(R.color.menu_text_title_active));
		float density = getContext().getResources().getDisplayMetrics().density;
		// dp to px, rounded, as recoverSelectedMenu does.
		contentView.setPadding((int) (16 * density + 0.5f), (int) (10 * density + 0.5f), (int) (6 * density + 0.5f), (int) (10 * density + 0.5f));
		invalidate();
	}
	
	private void recoverSelectedMenu(MenuItemView menuItem) {
		menuItem.setSelected(false);
		View contentView = menuItem.getChildAt(0);
		contentView.setBackgroundResource(R.drawable.selector_menu_list_item);
		((TextView) contentView.findViewById(R.id.item_title)).setTextColor(getResources().getColor(R.color.menu_text_title));
		float density = getContext().getResources().getDisplayMetrics().density;
		contentView.setPadding((int) (16 * density + 0.5f), (int) (10 * density + 0.5f), (int) (6 * density + 0.5f), (int) (10 * density + 0.5f));
	}
	
	public void setUserInfo(User currentUser, boolean vipSystem, boolean vip, String vipName) {
		// With a VIP system, the header depends only on the vip flag and ignores currentUser; a
		// null vipName shows as empty text.
		if (vipSystem) {
			if (vip) {
				((ImageView) findViewById(R.id.user_avatar)).setImageResource(R.drawable.vip_avatar);
				String desc = vipName == null ? "" : vipName;
				((TextView) findViewById(R.id.user_name)).setText(desc);
			} else {
				((ImageView) findViewById(R.id.user_avatar)).setImageResource(R.drawable.default_avatar_v1);
				((TextView) findViewById(R.id.user_name)).setText(R.string.visitor);
			}
		} else if (currentUser != null) {
			// 更新用户信息
			((TextView) findViewById(R.id.user_name)).setText(currentUser.getName());
			// A blank avatar leaves the avatar image as it was; otherwise a new scoped fetcher
			// loads it at 50 by 50.
			if (StringUtils.isNotBlank(currentUser.getAvatar())) {
				ZhiyueScopedImageFetcher imageFetcher = ((ZhiyueApplication) getContext().getApplicationContext()).createScopedImageFetcher();
				imageFetcher.loadImage(currentUser.getAvatar(), 50, 50, ((ImageView) findViewById(R.id.user_avatar)));
			}
		} else {
			// 未登录用户
			((ImageView) findViewById(R.id.user_avatar)).setImageResource(R.drawable.default_avatar_v1);
			((TextView) findViewById(R.id.user_name)).setText(R.string.visitor);
		}
	}
	
	public void setUserItemClickListener(OnClickListener clickListener) {
		// A null listener is ignored, leaving any earlier listener in place;
		// setSettingsClickListener does the same.
		if (clickListener != null) {
			findViewById(R.id.menu_header).setOnClickListener(clickListener);
		}
	}
	
	public void setSettingsClickListener(OnClickListener clickListener) {
		if (clickListener != null) {
			findViewById(R.id.btn_setting).setOnClickListener(clickListener);
		}
	}
}
