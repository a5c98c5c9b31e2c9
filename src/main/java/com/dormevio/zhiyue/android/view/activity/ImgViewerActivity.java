/*
 * Shows a swipeable full-screen gallery of the article images passed in through the launching
 * intent, with save, share, previous/next buttons and a zoom lock. init pads the URL list with an
 * empty edge page at each end. Real images therefore sit at indices 1 to size-2, and currentIndex
 * is both the pager position and the 1-based number shown to the user. Button presses, swipes and
 * the adapter's finishUpdate all route through setCurrentPage, which updates the counter and the
 * end-of-list icons. Swiping onto an edge page bounces back to the nearest real image. Images load
 * asynchronously through a scoped fetcher, and finish cancels its pending loads.
 */
package com.dormevio.zhiyue.android.view.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.dormevio.zhiyue.android.R;
import com.dormevio.zhiyue.android.ZhiyueApplication;
import com.dormevio.zhiyue.android.model.transform.ArticleContentTransform;
import com.dormevio.zhiyue.android.utils.Log;
import com.dormevio.zhiyue.android.utils.MD5String;
import com.dormevio.zhiyue.android.utils.bitmap.ImageResizer;
import com.dormevio.zhiyue.android.utils.bitmap.ImageWorker;
import com.dormevio.zhiyue.android.utils.bitmap.ZhiyueScopedImageFetcher;
import com.dormevio.zhiyue.android.utils.trace.ZhiyueEventTrace;
import com.dormevio.zhiyue.android.view.CustomViewPager;
import com.dormevio.zhiyue.android.view.activity.community.ShareAction;
import com.dormevio.zhiyue.android.view.activity.community.ShareInfo;
import com.dormevio.zhiyue.android.view.activity.factory.ImgViewerActivityFactory;
import com.dormevio.zhiyue.android.view.widget.TouchImageView;
import com.slidingmenu.lib.SlidingMenu;

import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("deprecation")
public class ImgViewerActivity extends FrameActivity implements
		com.dormevio.zhiyue.android.view.activity.FrameActivity.FrameHeader2btn,
		com.dormevio.zhiyue.android.view.activity.FrameActivity.FrameFooter {

	private static final String TAG = ImgViewerActivity.class.getName();

	/**
	 * 当前查看照片的索引
	 */
	private int currentIndex;

	/**
	 * 图片的url和分享信息
	 */
	private List<String> imageUrls;
	/**
	 * Read from the launching intent in init. articleId and shareText feed both share paths, and
	 * title, when present, names saved images.
	 */
	private String articleId;
	private String title;
	private String shareText;

	/**
	 * 头部和底部浮动条的view
	 */
	private View header, footer;

	/**
	 * 图片滚动支撑组件
	 */
	private CustomViewPager viewPager;

	/**
	 * 照片缓冲
	 */
	private ZhiyueScopedImageFetcher imageFetcher;

	/**
	 * 分辨率
	 */
	private DisplayMetrics displayMetrics;

	/* 图片显示 */
	private TextView tvCurrentNum;

	/**
	 * 图片模式切换纽
	 */
	private ImageButton imgModeBtn;
	private ImgViewerPagerAdapter imgViewerPagerAdapter;
	/**
	 * True while paging is disabled and the previous/next buttons are hidden; only
	 * setImgViewerModeTo changes it.
	 */
	private boolean isLockMode = false;

	private Animation fadeOut;

	/**
	 * Start offset in milliseconds, so the banners stay fully visible for 2.5 seconds before the
	 * fade begins.
	 */
	final private int ANIM_START_OFFSET = 2500;
	/**
	 * 按钮切换
	 */
	private ImageButton previousBtn, nextBtn;

	/************************ 方法体 ****************/
	/**
	 * 设定layout界面 并初始化
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.img_viewer);

		init();
		// init finishes early when there are no images, and header and footer are still null then,
		// so startBannerHide must not run.
		if (isFinishing()) {
			return;
		}

		startBannerHide();
		// 事件跟踪
		ZhiyueEventTrace.viewArticleImage(this);
	}

	private void init() {
		Intent intent = this.getIntent();
		int imgOffset = ImgViewerActivityFactory.getInputImageOffset(intent);
		this.articleId = ImgViewerActivityFactory.getInputArticleId(intent);
		this.title = ImgViewerActivityFactory.getInputImgTitle(intent);
		this.shareText = ImgViewerActivityFactory.getInputShareText(intent);

		// 图片的url地址，首尾各插入一个空的边界页
		List<String> inputImageUrls = ImgViewerActivityFactory
				.getInputImageUrls(intent);
		// Example: input [a, b, c] becomes ["", a, b, c, ""], size 5, with real pages at 1 to 3.
		if (inputImageUrls != null) {
			imageUrls = new ArrayList<String>(inputImageUrls.size() + 2);
			imageUrls.add("");
			imageUrls.addAll(inputImageUrls);
			imageUrls.add("");
		}
		// Size 2 or less means a null or empty input list, leaving only the two edge pages.
		if (imageUrls == null || (imageUrls.size() <= 2)) {
			Log.d(TAG, "imageUrls.empty()");
			finish();
			return;
		}
		// 由于插入图片边界页
		imgOffset++;

		// 初始化侧滑菜单
		super.initSlidingMenu();
		// Margin mode lets the sliding menu open only from the screen edge, so horizontal swipes
		// elsewhere reach the pager.
		menu.setTouchModeAbove(SlidingMenu.TOUCHMODE_MARGIN);

		// 用于隐藏
		header = findViewById(R.id.header);
		footer = findViewById(R.id.footer);

		// 定义图片滚动容器
		viewPager = (CustomViewPager) findViewById(R.id.pager_body);
		previousBtn = (ImageButton) findViewById(R.id.btn_footer_1);
		nextBtn = (ImageButton) findViewById(R.id.btn_footer_2);

		imgModeBtn = (ImageButton) findViewById(R.id.btn_header_right_0);
		fadeOut = AnimationUtils.loadAnimation(this, R.anim.fade_out);
		fadeOut.setStartOffset(ANIM_START_OFFSET);

		// 设置当前的总数
		((TextView) findViewById(R.id.num_total)).setText(""
				+ (imageUrls.size() - 2));
		tvCurrentNum = (TextView) findViewById(R.id.num_current);

		// Needs tvCurrentNum and both footer buttons, which are found above. The pager itself is
		// moved to this page later by the adapter's finishUpdate, because previous_offset starts
		// at 0.
		setCurrentPage(imgOffset);
		imageFetcher = ((ZhiyueApplication) getApplication())
				.createScopedImageFetcher();
		displayMetrics = ((ZhiyueApplication) getApplication())
				.getDisplayMetrics();
		imgViewerPagerAdapter = new ImgViewerPagerAdapter(imageUrls,
				getLayoutInflater());
		viewPager.setAdapter(imgViewerPagerAdapter);
		viewPager.setOnPageChangeListener(new ImgViewerPageChangeListener());
	}

	@Override
	public void finish() {
		// imageFetcher is still null when init finished early.
		if (imageFetcher != null) {
			imageFetcher.cancelLoad2Local(imageUrls, false);
		}
		super.finish();
	}

	/**
	 * * 底部回调动作 * 
	 */
	@Override
	public void btnActionFooter0(View v) {
		onSave();
	}

	@Override
	public void btnActionFooter1(View v) {
		gotoPre();
	}

	@Override
	public void btnActionFooter2(View v) {
		gotoNext();
	}

	@Override
	public void btnActionFooter3(View v) {
		// Any nonzero argument takes the share path; only 0 shows the failure toast.
		onShare(2);
	}

	/**
	 * * 头部回调动作 *
	 */
	@Override
	public void btnActionHeaderLeft(View v) {
		finish();
	}

	@Override
	public void btnActionHeaderRight0(View v) {
		changeImgViewerMode();
	}

	/**
	 * 改变模式
	 */
	private void changeImgViewerMode() {
		if (isLockMode)
			setImgViewerModeTo(0);
		else
			setImgViewerModeTo(1);
	}

	/**
	 * Mode 0 unlocks and mode 1 locks; other values do nothing. Each case first checks the current
	 * state, so repeated calls with the same mode change nothing, which matters because the zoom
	 * listener calls this on every check.
	 */
	private void setImgViewerModeTo(int mode) {
		switch (mode) {
		case 0:
			// 切换到 FILL_PARENT
			if (isLockMode) {
				isLockMode = !isLockMode;
				viewPager.setPagingEnabled(true);
				imgModeBtn.setImageResource(R.drawable.imgviewer_mode_full);
				previousBtn.setVisibility(View.VISIBLE);
				nextBtn.setVisibility(View.VISIBLE);
				findViewById(R.id.text_mode)
						.setVisibility(View.INVISIBLE);
			}
			break;
		case 1:
			// 切换到WRAP_CONTENT
			if (!isLockMode) {
				isLockMode = !isLockMode;
				viewPager.setPagingEnabled(false);
				imgModeBtn.setImageResource(R.drawable.imgviewer_mode_fit);
				previousBtn.setVisibility(View.INVISIBLE);
				nextBtn.setVisibility(View.INVISIBLE);
				findViewById(R.id.text_mode)
						.setVisibility(View.VISIBLE);
			}
			break;
		}
	}

	/**
	 * Request code for the SNS binding screen, matched in onActivityResult.
	 */
	static final int BIND_SNS_FOR_SHARE_FLAG = 1;

	/**
	 * * 分享到微博
	 */
	private void onShare(final int isSSOShare) {

		if (isSSOShare == 0) {
			// 获取失败
			Toast.makeText(this, "分享失败：无法获取SNS信息", Toast.LENGTH_SHORT).show();
		} else {
			ZhiyueApplication application = (ZhiyueApplication) getApplication();
			// currentIndex always lies between 1 and size-2 here, so this is a real image URL
			// rather than an edge page.
			String imgUrl = imageUrls.get(currentIndex);
			String imgId = ArticleContentTransform.getImageId(imgUrl);
			String localFile = application.getArticleContentTransform()
					.getLocalImageFileName(imgUrl);
			final ShareInfo shareInfo = new ShareInfo(shareText, title,
					articleId, shareText, imgId, shareText, null, localFile);
			ShareAction shareAction = new ShareAction(this, shareInfo,
					imageFetcher, application.getZhiyueModel());
			shareAction
					.setWeiboNotBindOnShareCallback(new ShareAction.WeiboNotBindOnShareCallback() {

						@Override
						public void onNotBind(ShareInfo shareInfo) {
							// When Weibo is not bound, this opens the binding screen for a result;
							// a HAS_BINDED result then launches ShareActivity.
							startSnsBindActivity(BIND_SNS_FOR_SHARE_FLAG);
						}
					});
			shareAction.getDialog().show();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		super.onActivityResult(requestCode, resultCode, data);

		switch (requestCode) {
		case BIND_SNS_FOR_SHARE_FLAG:
			switch (resultCode) {
			// A bound result from the SNS binding screen continues into the share screen.
			case SettingSNSConnectionActivity.HAS_BINDED:
				startShareActivity();
				break;
			default:
				break;
			}
			break;
		}

	}

	private void startSnsBindActivity(int requestCode) {
		startActivityForResult(new Intent(this, SettingSNSConnectionActivity.class), requestCode);
	}

	private void startShareActivity() {
		// Uses the image shown when the result arrives, not necessarily the one shown when sharing
		// began.
		ShareActivity.start(this, articleId, shareText,
				ArticleContentTransform.getImageId(imageUrls.get(currentIndex)));
	}

	/**
	 * * 保存图片
	 */
	private void onSave() {
		// Saving goes through the media store into shared storage, so a mounted card is required.
		if (!Environment.MEDIA_MOUNTED.equals(Environment
				.getExternalStorageState())) {
			Toast.makeText(this, "没检查到存储卡", Toast.LENGTH_SHORT).show();
			return;
		}

		String url = imageUrls.get(currentIndex);
		ArticleContentTransform transform = ((ZhiyueApplication) getApplication())
				.getArticleContentTransform();
		String sourceImageFile = transform.getLocalImageFileName(url);
		// With no local file name, the method returns silently without a toast.
		if (sourceImageFile != null) {
			try {
				String name = null;
				// Example: title "Trip" at index 2 gives "Trip_2". Without a title, the MD5 of
				// url_index is used, and if that is null the bare index is used.
				if (title != null) {
					name = title + "_" + currentIndex;
				} else {
					name = MD5String.getMD5(url + "_" + currentIndex);
					if (name == null) {
						name = "" + currentIndex;
					}
				}
				// Copies the local file into the device gallery, with the app name as its
				// description.
				MediaStore.Images.Media.insertImage(getContentResolver(),
						sourceImageFile, name, getString(R.string.app_name));
				Toast.makeText(this, "保存成功", Toast.LENGTH_SHORT).show();
			} catch (FileNotFoundException e) {
				Toast.makeText(this, "保存失败:" + e, Toast.LENGTH_SHORT).show();
				ZhiyueEventTrace.foundCommonWriteIOException("copy "
						+ sourceImageFile);
			}
		}
	}

	/*************************** 公有方法/触发事件 ***************************/
	/**
	 * * 上一张图片
	 */
	private void gotoPre() {
		// Index 1 is the first real image, so the button shows the end toast instead of moving
		// onto the edge page.
		if (currentIndex == 1) {
			callToast();
		} else {
			// currentIndex is updated first and the pager then scrolls to it; the resulting
			// onPageSelected sets the same value again.
			setCurrentPage(currentIndex - 1);
			viewPager.setCurrentItem(currentIndex, true);
		}
	}

	/**
	 * * 下一张图片
	 */
	private void gotoNext() {
		// size-2 is the last real image, e.g. 3 when size is 5.
		if (currentIndex == imageUrls.size() - 2) {
			callToast();
		} else {
			setCurrentPage(currentIndex + 1);
			viewPager.setCurrentItem(currentIndex, true);
		}
	}

	@SuppressWarnings("deprecation")
	private void setCurrentPage(int offset) {
		currentIndex = offset;
		tvCurrentNum.setText("" + (currentIndex));
		// Icons change only at the boundaries. Index 1 shows the end-state icon, and index 2
		// restores the normal one when moving away from the first image. The next button mirrors
		// this at size-2 and size-3.
		if (currentIndex == 1) {
			previousBtn
					.setImageResource(R.drawable.imgviewer_previous_active);
		} else if (currentIndex == 2) {
			previousBtn.setImageResource(R.drawable.ico_imgviewer_previous);
		}

		if (currentIndex == imageUrls.size() - 2) {
			nextBtn.setImageResource(R.drawable.imgviewer_next_active);
		} else if (currentIndex == imageUrls.size() - 3) {
			nextBtn.setImageResource(R.drawable.ico_imgviewer_next);
		}
	}

	/**
	 * 点击图片时隐藏头部和尾部
	 */
	public void gotoImgOnClick(View v) {
		// Restarting the fade makes the banners show again for the delay and then fade out.
		startBannerHide();
	}

	/***** 隐藏头部和尾部 *****/
	@SuppressWarnings("deprecation")
	private void startBannerHide() {
		// A view with a running animation is still drawn, so the banners stay visible until the
		// fade ends. Setting INVISIBLE keeps them hidden afterwards.
		header.startAnimation(fadeOut);
		footer.startAnimation(fadeOut);
		header.setVisibility(View.INVISIBLE);
		footer.setVisibility(View.INVISIBLE);

	}

	private void callToast() {
		Toast.makeText(this, R.string.imgviewer_end, Toast.LENGTH_SHORT).show();
	}

	/*******************************
	 * 内部组件封装类
	 *****************************************/
	class ImgViewerPagerAdapter extends PagerAdapter {
		final List<String> list;
		final LayoutInflater layoutInflater;
		/**
		 * Last index that finishUpdate pushed to the pager. It starts at 0, so the first update
		 * after init jumps to the starting image.
		 */
		int previous_offset = 0;

		public ImgViewerPagerAdapter(List<String> list,
				LayoutInflater layoutInflater) {
			super();
			this.list = list;
			this.layoutInflater = layoutInflater;
		}

		@Override
		public Object instantiateItem(ViewGroup container, final int position) {
			View itemView = null;
			// A position beyond the list returns null without adding anything.
			if (position < list.size()) {
				TouchImageView img_Item;
				// The first and last positions are the padding pages and get the edge layout, with
				// no image load.
				if (position == 0 || position == list.size() - 1) {
					itemView = layoutInflater.inflate(
							R.layout.img_viewer_edge, null);
				} else {
					itemView = layoutInflater.inflate(R.layout.img_viewer_item,
							null);

					img_Item = (TouchImageView) itemView
							.findViewById(R.id.img);
					img_Item.setDrawingCacheEnabled(true);

					final View loadingView = itemView
							.findViewById(R.id.loading_field);
					loadingView.setVisibility(View.VISIBLE);
					// A true report from the image view locks paging and a false report unlocks
					// it.
					img_Item.setCheckZoomListener(new TouchImageView.CheckZoomListener() {

						@Override
						public void checkZoom(Boolean checked) {
							if (checked)
								setImgViewerModeTo(1);
							else
								setImgViewerModeTo(0);
						}
					});

					Log.d(TAG, "begin load image: " + list.get(position));
					final TouchImageView imageView = img_Item;
					final int pos = position;
					imageFetcher.loadImage(list.get(position),
							new ImageWorker.ImageQuery.Callback() {
								@Override
								public void handle(ImageWorker.ImageQuery query, Bitmap bitmap) {
									if (bitmap != null) {
										Log.d(TAG, "got image : "
												+ list.get(pos));
										int width = bitmap.getWidth();
										int height = bitmap.getHeight();
										// Only images taller than four screen widths are scaled
										// down. Example: on a 1080-pixel-wide screen, an 800x5000
										// bitmap gives 5000/1080 ≈ 4.63, so newHeight is 4320,
										// newWidth is 4320/5000*800 = 691, and both scales are
										// about 0.864, keeping the aspect ratio.
										if (((float) height / displayMetrics.widthPixels) > 4) {
											int newHeight = displayMetrics.widthPixels * 4;
											int newWidth = (int) (((float) newHeight / height) * width);
											Matrix matrix = new Matrix();
											matrix.setScale(
													(float) newWidth / width,
													(float) newHeight / height);
											Bitmap scaleBitmap = ImageResizer.createBitmap(
													bitmap, 0, 0, width, height, matrix, true);
											// The original is recycled once the scaled copy
											// exists, and only the copy is displayed.
											bitmap.recycle();
											bitmap = scaleBitmap;
											Log.d(TAG, "resized image : "
													+ list.get(pos));
										}
										loadingView.setVisibility(View.GONE);
										imageView.setImageBitmap(bitmap);
										Log.d(TAG, "finish load image : "
												+ list.get(pos));
									} else {
										// A failed load leaves the loading indicator showing.
										loadingView.setVisibility(View.VISIBLE);
										Log.d(TAG, "got image : "
												+ list.get(pos) + ", failed");
									}
								}
							});
				}
				container.addView(itemView, 0);
				itemView.setTag("" + position);
			}
			return itemView;
		}

		@Override
		public void destroyItem(ViewGroup container, int position,
				Object object) {
			container.removeView((View) object);
		}

		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		/**
		 * POSITION_NONE makes the pager rebuild every page on each data-set change.
		 */
		public int getItemPosition(Object object) {
			return POSITION_NONE;
		}

		@Override
		public void finishUpdate(ViewGroup container) {
			// Runs after each pager update batch and moves the pager to currentIndex whenever that
			// differs from the last value pushed.
			if (previous_offset != currentIndex) {
				try {
					viewPager.setCurrentItem(currentIndex);
					previous_offset = currentIndex;
				} catch (Exception e) {
					Log.e("image_view", "page err", e);
				}
			}
		}
	}

	class ImgViewerPageChangeListener implements ViewPager.OnPageChangeListener {
		@Override
		public void onPageScrollStateChanged(int state) {

		}

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

		}

		@Override
		public void onPageSelected(int position) {
			// Selecting an edge page bounces back with an end toast. Example with size 5: position
			// 0 goes to 1, and position 4 goes to 3.
			if (position == 0) {
				setCurrentPage(position + 1);
				viewPager.setCurrentItem(currentIndex, true);
				callToast();
			} else if (position == imageUrls.size() - 1) {
				setCurrentPage(position - 1);
				viewPager.setCurrentItem(currentIndex, true);
				callToast();
			} else {
				setCurrentPage(position);
			}
		}
	}
}
