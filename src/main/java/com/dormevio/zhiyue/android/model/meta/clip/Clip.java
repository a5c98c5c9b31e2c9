package com.dormevio.zhiyue.android.model.meta.clip;

import com.fasterxml.jackson.annotation.JsonIgnore;

/**
 * A clip being read: its meta (may be null when unknown) and the cursor of its next page ("-1"
 * when there is none).
 */
public class Clip {
	private ClipMeta meta;
	private String next;

	Clip() {
	}

	public Clip(ClipMeta meta, String next) {
		this.meta = meta;
		this.next = next;
	}

	/**
	 * The id is read through the meta, so it is null while meta is null, and it is left out of
	 * JSON because the meta already holds it.
	 */
	@JsonIgnore
	public String getId() {
		return meta == null ? null : meta.getId();
	}

	public ClipMeta getMeta() {
		return meta;
	}

	public String getNext() {
		return next;
	}

	public void setNext(String next) {
		this.next = next;
	}
}
