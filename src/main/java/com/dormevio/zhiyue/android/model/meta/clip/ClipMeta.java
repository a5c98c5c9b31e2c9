package com.dormevio.zhiyue.android.model.meta.clip;

/**
 * A clip (column) of the app as the startup lists it: type 0 is a list of articles, 1 a web
 * page; vip 1 marks a clip for VIP users only.
 */
public class ClipMeta {
	private String id;
	private String name;
	private int type;
	private int vip;

	public ClipMeta() {
	}

	public ClipMeta(String id, String name, int type, int vip) {
		this.id = id;
		this.name = name;
		this.type = type;
		this.vip = vip;
	}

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
