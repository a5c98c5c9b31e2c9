/*
 * Builds one row of a menu list, inflating a title-row or item-row layout by type and filling its
 * title and description text. Selection is kept in a local flag that MenuView sets when it
 * highlights or restores a row.
 */
package com.dormevio.zhiyue.android.view.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dormevio.zhiyue.android.R;
import com.dormevio.zhiyue.android.utils.StringUtils;

public class MenuItemView extends RelativeLayout {
	
	/**
	 * Defaults to MENU_ITEM; a null type passed to the four-argument constructor keeps this
	 * default and inflates the item layout.
	 */
	private MenuItemType type = MenuItemType.MENU_ITEM;
	private boolean selected = false;
	
	public static enum MenuItemType {
		MENU_TITLE, MENU_ITEM
	}
	
	public MenuItemView(Context context) {
		super(context);
	}
	
	public MenuItemView(Context context, String title, MenuItemType type) {
		this(context, title, null, type);
	}

	public MenuItemView(Context context, String title) {
		this(context, title, null, MenuItemType.MENU_ITEM);
	}
	
	public MenuItemView(Context context, String title, String desc) {
		this(context, title, desc, MenuItemType.MENU_ITEM);
	}
	
	public MenuItemView(Context context, String title, String desc, MenuItemType type) {
		this(context);
		if (type != null) {
			this.type = type;
		}
		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		if (type == MenuItemType.MENU_TITLE) {
			inflater.inflate(R.layout.in_menu_list_item_fixed, this);
			setTitle(title);
		} else {
			inflater.inflate(R.layout.in_menu_list_item, this);
			setTitle(title);
			setDescription(desc);
		}
	}

	/**
	 * Inflates no layout and sets no text, unlike the constructors that take a title.
	 */
	public MenuItemView(Context context, MenuItemType type) {
		this(context);
		this.type = type;
	}
	
	public void setTitle(String title) {
		// A blank or null title hides the title view instead of setting empty text; setDescription
		// does the same for the description.
		if (StringUtils.isNotBlank(title)) {
			((TextView) findViewById(R.id.item_title)).setText(title);
		} else {
			((TextView) findViewById(R.id.item_title)).setVisibility(View.GONE);
		}
	}
	
	public void setDescription(String desc) {
		if (StringUtils.isNotBlank(desc)) {
			((TextView) findViewById(R.id.item_desc)).setText(desc);
		} else {
			((TextView) findViewById(R.id.item_desc)).setVisibility(View.GONE);
		}
	}
	
	public MenuItemType getType() {
		return type;
	}

	@Override
	public boolean isSelected() {
		return selected;
	}

	@Override
	public void setSelected(boolean selected) {
		this.selected = selected;
	}
	
	
}
