/*
 * Subclasses call setContentView with a layout that holds the header views, then one of the
 * initHeader methods, and optionally initFooter and initSlidingMenu. Whether the right header
 * buttons show follows from the interfaces the subclass implements, and is decided again each time
 * the content view changes; the init methods then set the title, the icons and the text button.
 */
package com.dormevio.zhiyue.android.view.activity;

import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.dormevio.zhiyue.android.R;
import com.slidingmenu.lib.SlidingMenu;

/**
 * Base of the screens with the shared header (layout header: a left button, a title and up to
 * two right buttons) and footer (layout footer: four buttons). Each button calls the activity's
 * btnAction* method named in the layout; a right button shows only when the activity implements
 * the header interface with its method. initSlidingMenu lets a sideways drag slide the screen
 * away to close it.
 */
public class FrameActivity extends ZhiyueActivity {

	/** Header with the left button only. */
	public interface FrameHeader {
		void btnActionHeaderLeft(View v);
	}

	/**
	 * Adds nothing to FrameHeader; implementing it marks a screen with no right button.
	 */
	public interface FrameHeader1btn extends FrameHeader {
	}

	public interface FrameHeader2btn extends FrameHeader {
		void btnActionHeaderRight0(View v);
	}

	public interface FrameHeader3btn extends FrameHeader2btn {
		void btnActionHeaderRight1(View v);
	}

	public interface FrameFooter {
		void btnActionFooter0(View v);

		void btnActionFooter1(View v);

		void btnActionFooter2(View v);

		void btnActionFooter3(View v);
	}

	/**
	 * Null unless initSlidingMenu was called.
	 */
	protected SlidingMenu menu;

	@Override
	public void onContentChanged() {
		super.onContentChanged();
		// Runs after each setContentView, so the buttons are already shown or hidden by the time a
		// subclass's initHeader call runs.
		showIf(R.id.btn_header_right_0, this instanceof FrameHeader2btn);
		showIf(R.id.btn_header_right_1, this instanceof FrameHeader3btn);
	}

	private void showIf(int buttonId, boolean shown) {
		View button = findViewById(buttonId);
		// A layout without these ids is skipped without error.
		if (button != null) {
			button.setVisibility(shown ? View.VISIBLE : View.GONE);
		}
	}

	protected void initHeader1Btn(int titleId, int leftIconId) {
		setHeaderTitle(titleId);
		// An icon id of zero keeps the left icon the layout already has.
		if (leftIconId != 0) {
			setImageButtonSrc((ImageButton) findViewById(R.id.btn_header_left), leftIconId);
		}
	}

	/** The right button is a text button on the given background. */
	protected void initHeader2BtnSP(int titleId, int leftIconId, int rightBackgroundId, int rightTextId) {
		initHeader1Btn(titleId, leftIconId);
		// The image button right_0 is hidden so the text button takes its place, overriding the
		// visibility that onContentChanged gave it.
		findViewById(R.id.btn_header_right_0).setVisibility(View.GONE);
		Button right = (Button) findViewById(R.id.btn_header_right_text);
		right.setBackgroundResource(rightBackgroundId);
		right.setText(rightTextId);
		right.setVisibility(View.VISIBLE);
	}

	protected void initHeader3Btn(String title, int leftIconId, int right0IconId, int right1IconId) {
		setHeaderTitle(title);
		// Unlike initHeader1Btn, every icon id is passed on as given, zero included.
		setImageButtonSrc((ImageButton) findViewById(R.id.btn_header_left), leftIconId);
		setImageButtonSrc((ImageButton) findViewById(R.id.btn_header_right_0), right0IconId);
		setImageButtonSrc((ImageButton) findViewById(R.id.btn_header_right_1), right1IconId);
	}

	protected void initFooter(int icon0, int icon1, int icon2, int icon3) {
		setImageButtonSrc((ImageButton) findViewById(R.id.btn_footer_0), icon0);
		setImageButtonSrc((ImageButton) findViewById(R.id.btn_footer_1), icon1);
		setImageButtonSrc((ImageButton) findViewById(R.id.btn_footer_2), icon2);
		setImageButtonSrc((ImageButton) findViewById(R.id.btn_footer_3), icon3);
	}

	public void setHeaderTitle(String title) {
		((TextView) findViewById(R.id.header_title)).setText(title);
	}

	public void setHeaderTitle(int titleId) {
		((TextView) findViewById(R.id.header_title)).setText(titleId);
	}

	public void setImageButtonSrc(ImageButton button, int iconId) {
		button.setImageResource(iconId);
	}

	/**
	 * Puts the content on a sliding menu with nothing behind it: dragging the screen to the right
	 * and letting go past half its width closes it.
	 */
	protected void initSlidingMenu() {
		menu = new SlidingMenu(this);
		menu.setMode(SlidingMenu.LEFT);
		menu.setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);
		menu.setShadowWidthRes(R.dimen.shadow_width);
		menu.setShadowDrawable(R.drawable.shadow_sliding);
		// The menu is a blank view, so opening it serves only as a gesture to close the screen.
		menu.setMenu(new View(this));
		menu.attachToActivity(this, SlidingMenu.SLIDING_CONTENT);
		menu.setOnOpenListener(new SlidingMenu.OnOpenListener() {
			@Override
			public void onOpen() {
				// Opening the menu ends the activity instead of showing anything.
				finish();
			}
		});
	}
}
