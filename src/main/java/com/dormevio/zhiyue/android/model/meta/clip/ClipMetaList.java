package com.dormevio.zhiyue.android.model.meta.clip;

import java.util.ArrayList;
import java.util.Collection;

/**
 * The app's clips in menu order.
 */
public class ClipMetaList extends ArrayList<ClipMeta> {
	/**
	 * ArrayList is Serializable, so the subclass declares its own serial version.
	 */
	private static final long serialVersionUID = 1L;

	public ClipMetaList() {
	}

	public ClipMetaList(Collection<ClipMeta> clips) {
		super(clips);
	}
}
