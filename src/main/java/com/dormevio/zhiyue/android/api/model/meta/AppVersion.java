/*
 * A bean of private fields with a getter and setter each, so a JSON binder can fill it by property
 * name. Nothing is checked, and an absent field stays null.
 */
package com.dormevio.zhiyue.android.api.model.meta;

/**
 * The newest app version the server offers: its version name, download address and notes.
 */
public class AppVersion {
	private String version;
	private String url;
	private String desc;

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getDesc() {
		return desc;
	}

	public void setDesc(String desc) {
		this.desc = desc;
	}
}
