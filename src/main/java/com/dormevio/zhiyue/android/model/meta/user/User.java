package com.dormevio.zhiyue.android.model.meta.user;

import com.dormevio.zhiyue.android.api.model.meta.VoUserMe;

/**
 * The signed-in user: name and avatar image id.
 */
public class User {
	private String id;
	private String name;
	private String avatar;

	User() {
	}

	public User(VoUserMe user) {
		id = user.getId();
		name = user.getName();
		avatar = user.getAvatar();
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getAvatar() {
		return avatar;
	}
}
