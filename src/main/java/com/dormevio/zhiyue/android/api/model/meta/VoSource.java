/*
 * A bean of an id and a display name, filled by property name; either may be null.
 */
package com.dormevio.zhiyue.android.api.model.meta;

/**
 * The source an article was taken from.
 */
public class VoSource {
	private String id;
	private String name;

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
}
