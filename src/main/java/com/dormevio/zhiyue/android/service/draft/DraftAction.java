/*
 * A strategy that uploads a single draft and reports the server's answer for it.
 */
package com.dormevio.zhiyue.android.service.draft;

import com.dormevio.zhiyue.android.api.model.meta.ActionMessage;
import com.dormevio.zhiyue.android.model.meta.draft.Draft;

/**
 * Sends one draft to the server. Code 0 in the returned message means it was accepted; null means
 * no result.
 */
public interface DraftAction {
	ActionMessage upload(Draft draft);
}
