/*
 * Collects a post's text, one picture, a rotation and the vendors to sync to, all held in fields
 * until send. A picked or captured picture is first copied into a new file in the app's files
 * directory, then decoded small for the preview, and only its path is kept. Vendor selection is
 * limited to vendors the model reports as bound, and getTargets turns the selection into the
 * target string read at send time.
 */
package com.dormevio.zhiyue.android.view.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.dormevio.zhiyue.android.R;
import com.dormevio.zhiyue.android.ZhiyueApplication;
import com.dormevio.zhiyue.android.model.meta.draft.PostDraft;
import com.dormevio.zhiyue.android.model.meta.user.Vender;
import com.dormevio.zhiyue.android.model.meta.user.Vendors;
import com.dormevio.zhiyue.android.service.draft.DraftUploadService;
import com.dormevio.zhiyue.android.utils.FileUtils;
import com.dormevio.zhiyue.android.utils.IOUtils;
import com.dormevio.zhiyue.android.utils.Log;
import com.dormevio.zhiyue.android.utils.StringUtils;
import com.dormevio.zhiyue.android.utils.bitmap.ImageResizer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Writes a new contribution: its text, an optional picture from the gallery or the camera that can
 * be turned in steps of 90 degrees, and the bound vendors it is also sent to. Sending hands a
 * PostDraft to DraftUploadService and closes the screen; the upload runs in the background.
 */
public class PostNewV3Activity extends FrameActivity implements FrameActivity.FrameHeader2btn {
	private static final String TAG = "PostNewV3Activity";
	static final int REQUEST_GALLERY = 1;
	static final int REQUEST_CAMERA = 2;
	/** Vendor ids that can be synced to, with the views that show them. */
	static final String[] VENDOR_IDS = { "11", "12" };
	/**
	 * Parallel to VENDOR_IDS: index i in each array belongs to the same vendor, so all four arrays
	 * must keep the same length and order.
	 */
	static final int[] VENDOR_VIEWS = { R.id.sns_sina, R.id.sns_tengxun };
	static final int[] VENDOR_ICONS = { R.drawable.sns_sina, R.drawable.sns_tengxun };
	static final int[] VENDOR_ICONS_ACTIVE = { R.drawable.sns_sina_active, R.drawable.sns_tengxun_active };

	private EditText postText;
	private ImageView postImage;
	private String imagePath;
	/**
	 * Degrees the preview and the post are turned by, always 0, 90, 180 or 270.
	 */
	private int rotate;
	/** Selected to be synced; only bound vendors can be selected, and they start selected. */
	private final boolean[] selected = new boolean[VENDOR_IDS.length];

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.post_new);
		super.initHeader2BtnSP(R.string.title_activity_post_new, R.drawable.ico_arrowleft, R.drawable.btn_style1, R.string.btn_post);

		postText = (EditText) findViewById(R.id.post_text);
		postImage = (ImageView) findViewById(R.id.post_image);

		findViewById(R.id.btn_gallery).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(Intent.ACTION_PICK);
				intent.setType("image/*");
				startActivityForResult(intent, REQUEST_GALLERY);
			}
		});
		findViewById(R.id.btn_camera).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivityForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), REQUEST_CAMERA);
			}
		});
		findViewById(R.id.btn_rotate).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Wraps after a full turn, so 270 plus 90 gives 0.
				rotate = (rotate + 90) % 360;
				postImage.setRotation(rotate);
			}
		});
		initVendors();
	}

	private void initVendors() {
		Vendors vendors = ((ZhiyueApplication) getApplication()).getZhiyueModel().getVendors();
		for (int i = 0; i < VENDOR_IDS.length; i++) {
			final int index = i;
			// A null Vendors or an unknown id counts as unbound.
			Vender vender = vendors == null ? null : vendors.getVendor(VENDOR_IDS[i]);
			final ImageView view = (ImageView) findViewById(VENDOR_VIEWS[i]);
			selected[i] = vender != null && vender.isBinded();
			// An unbound vendor's view is disabled, so its click listener never fires and it stays
			// unselected.
			view.setEnabled(selected[i]);
			view.setImageResource(selected[i] ? VENDOR_ICONS_ACTIVE[i] : VENDOR_ICONS[i]);
			view.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Toggles the flag that getTargets reads at send time, and the icon follows
					// it.
					selected[index] = !selected[index];
					view.setImageResource(selected[index] ? VENDOR_ICONS_ACTIVE[index] : VENDOR_ICONS[index]);
				}
			});
		}
	}

	/** The selected vendor ids joined by commas, e.g. "11,12"; empty when none. */
	private String getTargets() {
		StringBuilder targets = new StringBuilder();
		for (int i = 0; i < VENDOR_IDS.length; i++) {
			if (selected[i]) {
				// A comma goes only between ids, so with only the second selected the result is
				// 12, with no comma.
				if (targets.length() > 0) {
					targets.append(',');
				}
				targets.append(VENDOR_IDS[i]);
			}
		}
		return targets.toString();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled pick or an empty result leaves the current picture in place.
		if (resultCode != RESULT_OK || data == null) {
			return;
		}
		// The picture is copied into the app's files, so a draft keeps it after the app restarts.
		File file = new File(getFilesDir(), "post_" + System.currentTimeMillis() + ".jpg");
		// Each pick writes a new file named by the current time, so an earlier draft's picture is
		// never overwritten.
		try {
			// A gallery pick is copied byte for byte from its content URI.
			if (requestCode == REQUEST_GALLERY && data.getData() != null) {
				InputStream in = getContentResolver().openInputStream(data.getData());
				OutputStream out = new FileOutputStream(file);
				try {
					IOUtils.copy(in, out);
				} finally {
					in.close();
					out.close();
				}
			} else if (requestCode == REQUEST_CAMERA && data.getExtras() != null && data.getExtras().get("data") != null) {
				// The camera result is the bitmap in the data extra, which FileUtils writes to the
				// file.
				FileUtils.writeBitmapToFile((Bitmap) data.getExtras().get("data"), file);
			} else {
				// Any other result, including a gallery pick without a URI, is dropped without a
				// message.
				return;
			}
		} catch (IOException e) {
			Log.e(TAG, e);
			Toast.makeText(this, R.string.post_image_failed, Toast.LENGTH_SHORT).show();
			return;
		}
		setImage(file.getPath());
	}

	private void setImage(String path) {
		// Decoded subsampled toward 240 by 240 for the preview only; imagePath keeps pointing at
		// the full file.
		Bitmap bitmap = ImageResizer.decodeSampledBitmapFromFile(path, 240, 240);
		if (bitmap == null) {
			Toast.makeText(this, R.string.post_image_failed, Toast.LENGTH_SHORT).show();
			return;
		}
		imagePath = path;
		// A new picture starts unrotated, so both the field and the view are reset.
		rotate = 0;
		postImage.setImageBitmap(bitmap);
		postImage.setRotation(0);
		postImage.setVisibility(View.VISIBLE);
		findViewById(R.id.btn_rotate).setVisibility(View.VISIBLE);
	}

	@Override
	public void btnActionHeaderLeft(View btn) {
		finish();
	}

	@Override
	public void btnActionHeaderRight0(View btn) {
		// The trimmed text is what gets checked and posted.
		String text = postText.getText().toString().trim();
		if (StringUtils.isBlank(text)) {
			Toast.makeText(this, R.string.post_text_empty, Toast.LENGTH_SHORT).show();
			return;
		}
		// imagePath stays null when no picture was picked; the rotation and the targets are read
		// at this moment.
		DraftUploadService.startService(this, new PostDraft(text, imagePath, rotate, getTargets()), false);
		Toast.makeText(this, R.string.post_sending, Toast.LENGTH_SHORT).show();
		// The screen closes at once and does not wait for the upload's result.
		finish();
	}
}
