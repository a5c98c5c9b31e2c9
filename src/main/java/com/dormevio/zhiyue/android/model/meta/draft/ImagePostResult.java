package com.dormevio.zhiyue.android.model.meta.draft;

import com.dormevio.zhiyue.android.api.model.meta.ActionMessage;

/**
 * Outcome of a picture upload: on code 0 the message is the new image id.
 */
public class ImagePostResult {
	private final ActionMessage actionMessage;

	public ImagePostResult(ActionMessage actionMessage) {
		this.actionMessage = actionMessage;
	}

	public ActionMessage getActionMessage() {
		return actionMessage;
	}
}
