/*
 * Tracks the image views waiting on one image query. Each group is keyed by the query's string
 * form, so two equal queries share one waiting list in the base map.
 */
package com.dormevio.zhiyue.android.utils.bitmap;

import android.widget.ImageView;

import java.util.List;

/**
 * The views waiting on an image query. ImageQuery defines equals but no hashCode, so the groups are
 * keyed by its string form "HxW<tab>url", which holds exactly the fields equals compares.
 */
public class MultiImageQueryController extends MultiQueryController<String, ImageView> {

	public void add(ImageWorker.ImageQuery query, ImageView imageView) {
		add(query.toString(), imageView);
	}

	public List<ImageView> remove(ImageWorker.ImageQuery query) {
		return remove(query.toString());
	}
}
