/*
 * A bean filled by property name. UserManager builds a User from it, and builds a Vendors only
 * when the vendors list is not null, so an answer without vendors keeps the ones already held.
 */
package com.dormevio.zhiyue.android.api.model.meta;

import java.util.List;

/**
 * The signed-in user with the SNS vendors of the device.
 */
public class VoUserMe {
	private String id;
	private String name;
	private String avatar;
	private List<VoVendor> vendors;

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

	public List<VoVendor> getVendors() {
		return vendors;
	}

	public void setVendors(List<VoVendor> vendors) {
		this.vendors = vendors;
	}
}
