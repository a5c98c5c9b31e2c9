/*
 * A bean with getters and setters. ClipBuilder copies its four fields one to one into a ClipMeta,
 * so a field added here reaches the app only if ClipBuilder copies it too.
 */
package com.dormevio.zhiyue.android.api.model.meta;

/**
 * A clip (column) as named in a clip page or a feed item.
 */
public class ClipInfo {
	private String clipId;
	private String name;
	private int type;
	private int vip;

	public String getClipId() {
		return clipId;
	}

	public void setClipId(String clipId) {
		this.clipId = clipId;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public int getVip() {
		return vip;
	}

	public void setVip(int vip) {
		this.vip = vip;
	}
}
