/*
 * A bean filled by property name; id is a string, so compare it with "11" or "12" by equals.
 */
package com.dormevio.zhiyue.android.api.model.meta;

/**
 * An SNS vendor: its id ("11", "12"), name, the bind page url, and the bound account's name.
 */
public class VoVendor {
	private String id;
	private String name;
	private String url;
	/**
	 * A boolean read through isBinded, so a binder maps it under the name binded. bindName is kept
	 * separately, and setBinded never clears it.
	 */
	private boolean binded;
	private String bindName;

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

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public boolean isBinded() {
		return binded;
	}

	public void setBinded(boolean binded) {
		this.binded = binded;
	}

	public String getBindName() {
		return bindName;
	}

	public void setBindName(String bindName) {
		this.bindName = bindName;
	}
}
