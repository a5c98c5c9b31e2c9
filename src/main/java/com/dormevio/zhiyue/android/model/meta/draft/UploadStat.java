/*
 * Three states of a draft upload; DraftManager drops drafts that succeed and keeps the failed
 * ones.
 */
package com.dormevio.zhiyue.android.model.meta.draft;

/**
 * Where the upload of a draft stands.
 */
public enum UploadStat {
	UPLOADING, UPLOAD_SUCCESS, UPLOAD_FAILED
}
