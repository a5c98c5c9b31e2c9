package com.dormevio.zhiyue.android.model.meta.draft;

import java.util.UUID;

/**
 * Something the user wrote to be uploaded, kept in the draft box until it is sent: a unique id
 * given when it is made, how its upload stands and why it failed.
 */
public abstract class Draft {
	/**
	 * A new random id is made for every instance at construction; setId overwrites it.
	 */
	private String id = UUID.randomUUID().toString();
	/**
	 * The state and the reason stay null until they are set.
	 */
	private UploadStat stat;
	private String reason;

	/**
	 * The text to show for this draft in notifications and the draft box.
	 */
	public abstract String viewPostText();

	/**
	 * What kind of draft this is, as the user reads it.
	 */
	public abstract String name();

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public UploadStat getStat() {
		return stat;
	}

	public void setStat(UploadStat stat) {
		this.stat = stat;
	}

	public String getReason() {
		return reason;
	}

	public void setReason(String reason) {
		this.reason = reason;
	}
}
