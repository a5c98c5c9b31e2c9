/*
 * A bean filled by property name. The same type is an article's noteUser and a contribution's
 * user, and any of its fields may be null.
 */
package com.dormevio.zhiyue.android.api.model.meta;

/**
 * A user as shown beside a note or a contribution.
 */
public class UserInfo {
	private String id;
	private String name;
	private String avatar;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getAvatar() {
		return avatar;
	}

	public void setAvatar(String avatar) {
		this.avatar = avatar;
	}
}
