package com.dormevio.zhiyue.android.model.meta.draft;

/**
 * Kinds of drafts; each kind keeps its own history.
 */
public enum DraftType {
	POST
}
