/*
 * Copies the name and avatar out of the server's VoUserMe once, at construction; the copy does not
 * change afterwards.
 */
package com.dormevio.zhiyue.android.model.meta.user;

import com.dormevio.zhiyue.android.api.model.meta.VoUserMe;

/**
 * The signed-in user: name and avatar image id.
 */
public class User {
	private String name;
	private String avatar;

	public User(VoUserMe user) {
		name = user.getName();
		avatar = user.getAvatar();
	}

	public String getName() {
		return name;
	}

	public String getAvatar() {
		return avatar;
	}
}
