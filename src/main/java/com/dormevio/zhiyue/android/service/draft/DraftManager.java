/*
 * Holds the POST drafts in memory, loaded from the model at construction, and writes the whole
 * list back through flush after each addDraft or resolveDraft. A draft moves from addDraft, which
 * marks it UPLOADING, to resolveDraft. resolveDraft removes it on success, or keeps it first with
 * the new state. Drafts are matched by id, not by object.
 */
package com.dormevio.zhiyue.android.service.draft;

import com.dormevio.zhiyue.android.model.ZhiyueModel;
import com.dormevio.zhiyue.android.model.meta.draft.Draft;
import com.dormevio.zhiyue.android.model.meta.draft.DraftType;
import com.dormevio.zhiyue.android.model.meta.draft.UploadStat;

import java.util.ArrayList;
import java.util.List;

/**
 * The drafts not yet sent, newest first, each with its upload state and failure reason. Every
 * change is stored through the model at once, so the list survives a restart of the app; a sent
 * draft leaves the list. Uploads run on the service's thread while the draft box reads, so all
 * access is synchronized and readers get a copy.
 */
public class DraftManager {
	private final ZhiyueModel zhiyueModel;
	private final List<Draft> drafts;

	public DraftManager(ZhiyueModel zhiyueModel) {
		this.zhiyueModel = zhiyueModel;
		// Copied into an ArrayList of its own, so later adds and removes change only this list.
		drafts = new ArrayList<Draft>(zhiyueModel.getDraftHistory(DraftType.POST));
		// No upload survives the process, so a draft stored while uploading has failed.
		for (Draft draft : drafts) {
			if (draft.getStat() == UploadStat.UPLOADING) {
				draft.setStat(UploadStat.UPLOAD_FAILED);
			}
		}
	}

	/**
	 * Puts the draft first as uploading; a retried draft replaces its earlier copy.
	 */
	public synchronized void addDraft(Draft draft) {
		remove(draft);
		draft.setStat(UploadStat.UPLOADING);
		drafts.add(0, draft);
		flush();
	}

	/**
	 * Records the outcome: a sent draft is dropped, a failed one stays with its reason.
	 */
	public synchronized void resolveDraft(Draft draft, UploadStat stat) {
		remove(draft);
		if (stat != UploadStat.UPLOAD_SUCCESS) {
			draft.setStat(stat);
			// A failed draft moves back to the front rather than keeping its old place.
			drafts.add(0, draft);
		}
		flush();
	}

	public synchronized int getFailed() {
		int failed = 0;
		for (Draft draft : drafts) {
			if (draft.getStat() == UploadStat.UPLOAD_FAILED) {
				failed++;
			}
		}
		return failed;
	}

	public synchronized List<Draft> getDrafts() {
		return new ArrayList<Draft>(drafts);
	}

	public synchronized void flush() {
		// The model gets a copy taken under the lock, and later changes here do not alter it.
		zhiyueModel.storeDraft(new ArrayList<Draft>(drafts), DraftType.POST);
	}

	private void remove(Draft draft) {
		// Walks backward so that removing an element does not shift the ones still to be checked.
		// Every draft with the same id is dropped, not just the first.
		for (int i = drafts.size() - 1; i >= 0; i--) {
			if (drafts.get(i).getId().equals(draft.getId())) {
				drafts.remove(i);
			}
		}
	}
}
