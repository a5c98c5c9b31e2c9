/*
 * Wraps the server's vendor list as Vender objects in the same order. It answers three questions
 * over them: whether any is bound, the comma list of bound ids, and which vendor has a given id.
 */
package com.dormevio.zhiyue.android.model.meta.user;

import com.dormevio.zhiyue.android.api.model.meta.VoVendor;

import java.util.ArrayList;
import java.util.List;

/**
 * The SNS vendors of this device in the server's order.
 */
public class Vendors extends ArrayList<Vender> {
	private static final long serialVersionUID = 1L;

	public Vendors(List<VoVendor> vendors) {
		// Sized to the server list, since every vendor is added.
		super(vendors.size());
		for (VoVendor vendor : vendors)
			add(new Vender(vendor));
	}

	/**
	 * True when at least one vendor is bound.
	 */
	public boolean hasBinded() {
		for (Vender vender : this)
			if (vender.isBinded())
				return true;
		return false;
	}

	/**
	 * The ids of the bound vendors joined by commas ("11,12"), the targets a share is posted to;
	 * "" when none is bound.
	 */
	public String getTarget() {
		StringBuilder target = new StringBuilder();
		for (Vender vender : this) {
			if (vender.isBinded()) {
				// A comma goes before every id but the first, so bound ids 11 and 12 give "11,12".
				if (target.length() > 0)
					target.append(',');
				target.append(vender.getId());
			}
		}
		return target.toString();
	}

	/**
	 * The vendor of this id, or null.
	 */
	public Vender getVendor(String id) {
		for (Vender vender : this)
			if (vender.getId() != null && vender.getId().equals(id))
				return vender;
		return null;
	}
}
