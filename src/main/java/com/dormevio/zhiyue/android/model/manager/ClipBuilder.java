/*
 * A static one-step mapping that copies id, name, type and vip into a new ClipMeta; a null clip
 * throws NullPointerException.
 */
package com.dormevio.zhiyue.android.model.manager;

import com.dormevio.zhiyue.android.api.model.meta.ClipInfo;
import com.dormevio.zhiyue.android.model.meta.clip.ClipMeta;

/**
 * Turns the server's clip info into the app's ClipMeta.
 */
public class ClipBuilder {

	public static ClipMeta build(ClipInfo clip) {
		return new ClipMeta(clip.getClipId(), clip.getName(), clip.getType(), clip.getVip());
	}
}
