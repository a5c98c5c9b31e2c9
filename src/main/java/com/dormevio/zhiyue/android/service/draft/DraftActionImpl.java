/*
 * Uploads a post draft in up to two synchronous steps: an optional image upload first, whose
 * success message carries the image id, then the post itself with that id, or null when there is
 * no image, plus the draft's text and targets. The first failing step's message is returned and
 * the post step is then skipped.
 */
package com.dormevio.zhiyue.android.service.draft;

import com.dormevio.zhiyue.android.api.model.meta.ActionMessage;
import com.dormevio.zhiyue.android.model.ZhiyueModel;
import com.dormevio.zhiyue.android.model.meta.draft.Draft;
import com.dormevio.zhiyue.android.model.meta.draft.ImagePostResult;
import com.dormevio.zhiyue.android.model.meta.draft.ImgInfo;
import com.dormevio.zhiyue.android.model.meta.draft.PostDraft;

public class DraftActionImpl implements DraftAction {
	ZhiyueModel zhiyueModel;
	SyncPostContribute syncPostContribute;
	SyncImageUploader syncImageUploader;

	public DraftActionImpl(ZhiyueModel zhiyueModel) {
		this.zhiyueModel = zhiyueModel;
		syncImageUploader = new SyncImageUploader(zhiyueModel);
		syncPostContribute = new SyncPostContribute(zhiyueModel);
	}

	@Override
	public ActionMessage upload(Draft draft) {
		// The cast holds because Uploader creates this class only for PostDraft instances.
		PostDraft postDraft = (PostDraft) draft;

		String imagePath = postDraft.getPath();
		String imageId = null;
		if (imagePath != null) {
			ImagePostResult result = syncImageUploader.execute(new ImgInfo(imagePath, postDraft.getRotate()));
			// A null result is passed up unchanged; Uploader records it as an empty-result
			// failure.
			if (result == null) {
				return null;
			}
			// Any non-zero code stops the upload before the post step and is returned as the
			// outcome.
			if (result.getActionMessage().getCode() != 0) {
				return result.getActionMessage();
			}
			// On success the message field holds the uploaded image's id.
			imageId = result.getActionMessage().getMessage();
		}
		String postText = postDraft.getPostText();
		return syncPostContribute.execute(imageId, postText, postDraft.getTargets());
	}

}
