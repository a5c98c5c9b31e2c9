/*
 * Holds a user and a vendors value, each read and written under the object's lock. The ifNullThen
 * setters fill only empty slots, so they never overwrite a value already set, for example by
 * queryUser. queryUser and queryVendors fetch with the given ExcuteType and replace both.
 */
package com.dormevio.zhiyue.android.model.manager;

import com.dormevio.zhiyue.android.api.ZhiyueApi;
import com.dormevio.zhiyue.android.api.io.exception.DataParserException;
import com.dormevio.zhiyue.android.api.io.exception.NetworkUnusableException;
import com.dormevio.zhiyue.android.api.model.meta.VoUserMe;
import com.dormevio.zhiyue.android.api.provider.ContentProviderTemplateMethod.ExcuteType;
import com.dormevio.zhiyue.android.model.meta.user.User;
import com.dormevio.zhiyue.android.model.meta.user.Vendors;

import java.io.IOException;

import org.apache.http.HttpException;

/**
 * The current user and the user's vendors (the SNS accounts that can be bound).
 */
public class UserManager {

	final ZhiyueApi api;
	User user;
	Vendors vendors;

	public UserManager(ZhiyueApi api) {
		this.api = api;
	}

	public synchronized User getUser() {
		return user;
	}

	public synchronized Vendors getVendors() {
		return vendors;
	}

	private synchronized void setUser(User user) {
		this.user = user;
	}

	public synchronized void setVendors(Vendors vendors) {
		this.vendors = vendors;
	}

	/**
	 * Sets the user only when none is held yet.
	 */
	public synchronized void ifNullThenSetUser(User user) {
		if (this.user == null)
			this.user = user;
	}

	/**
	 * Sets the vendors only when none are held yet.
	 */
	public synchronized void ifNullThenSetVendors(Vendors vendors) {
		if (this.vendors == null)
			this.vendors = vendors;
	}

	/**
	 * Fetches the user with the vendors and replaces both (vendors only when the answer has them);
	 * a null answer keeps what is held.
	 */
	public User queryUser(ExcuteType type) throws HttpException, DataParserException, NetworkUnusableException,
			IOException {
		// Not synchronized as a whole: the user and the vendors are set in two separate locked
		// steps.
		VoUserMe vo = api.getUserMe(type);
		if (vo != null) {
			setUser(new User(vo));
			if (vo.getVendors() != null)
				setVendors(new Vendors(vo.getVendors()));
		}
		// Returns the held user, which stays the old one, or null, when the answer was null.
		return getUser();
	}

	/**
	 * Refreshes the user together with the vendors, as queryUser does, and returns the vendors.
	 */
	public Vendors queryVendors(ExcuteType type) throws HttpException, DataParserException,
			NetworkUnusableException, IOException {
		queryUser(type);
		// Gives the held vendors even when the answer lacked them, so they may be older than the
		// user.
		return getVendors();
	}
}
