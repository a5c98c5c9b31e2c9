/*
 * Copies one VoVendor into a value in which only the bound flag can change later, through
 * setBinded, as the user binds or unbinds.
 */
package com.dormevio.zhiyue.android.model.meta.user;

import com.dormevio.zhiyue.android.api.model.meta.VoVendor;

/**
 * An SNS vendor of this device: id ("11", "12"), name, bind page url, and whether and as whom it
 * is bound.
 */
public class Vender {
	private String id;
	private String name;
	private String url;
	private boolean binded;
	private String bindName;

	public Vender(VoVendor vendor) {
		id = vendor.getId();
		name = vendor.getName();
		url = vendor.getUrl();
		binded = vendor.isBinded();
		bindName = vendor.getBindName();
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getUrl() {
		return url;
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

	@Override
	public String toString() {
		// Adds the bind name only while bound, giving "11:name binded as someone"; an unbound
		// vendor gives just "11:name".
		return id + ":" + name + (binded ? " binded as " + bindName : "");
	}
}
