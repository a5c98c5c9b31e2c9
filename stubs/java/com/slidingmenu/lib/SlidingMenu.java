package com.slidingmenu.lib;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * Stand-in for the SlidingMenu library (com.slidingmenu.lib), which can't be had here. It holds
 * the menu behind the activity's content; showing the menu shifts the content to the right so
 * the menu shows beside it, hiding it shifts the content back. A sideways drag (from anywhere, or
 * from the left margin only, per touch mode) opens or closes it; a tap on the shifted content
 * closes it. Only the left mode and sliding the content are supported.
 */
public class SlidingMenu extends FrameLayout {

	public static final int LEFT = 0;
	public static final int TOUCHMODE_MARGIN = 0;
	public static final int TOUCHMODE_FULLSCREEN = 1;
	public static final int SLIDING_CONTENT = 1;

	public interface OnOpenListener {
		void onOpen();
	}

	private final FrameLayout behind;
	private final FrameLayout above;
	private final int touchSlop;
	private final int margin;
	private int touchModeAbove = TOUCHMODE_MARGIN;
	private int behindOffset;
	private int shadowWidth;
	private Drawable shadow;
	private float fadeDegree;
	private boolean showing;
	private OnOpenListener onOpenListener;

	private float downX, downY;
	private boolean dragging;

	public SlidingMenu(Context context) {
		super(context);
		behind = new FrameLayout(context);
		above = new FrameLayout(context);
		behind.setVisibility(View.INVISIBLE);
		addView(behind, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		addView(above, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		margin = (int) (48 * context.getResources().getDisplayMetrics().density);
		setWillNotDraw(false);
	}

	/**
	 * The mode argument is ignored and the menu always sits on the left, whereas the library also
	 * places it on the right for RIGHT or LEFT_RIGHT.
	 */
	public void setMode(int mode) {
	}

	public void setTouchModeAbove(int touchMode) {
		this.touchModeAbove = touchMode;
	}

	public void setShadowWidthRes(int resId) {
		shadowWidth = getResources().getDimensionPixelSize(resId);
	}

	public void setShadowDrawable(int resId) {
		shadow = getResources().getDrawable(resId);
	}

	/** How much of the content stays in view while the menu shows. */
	public void setBehindOffsetRes(int resId) {
		behindOffset = getResources().getDimensionPixelSize(resId);
		behind.setPadding(0, 0, behindOffset, 0);
	}

	public void setFadeDegree(float fadeDegree) {
		this.fadeDegree = fadeDegree;
	}

	public void setMenu(View menu) {
		behind.removeAllViews();
		behind.addView(menu, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	public void setOnOpenListener(OnOpenListener listener) {
		this.onOpenListener = listener;
	}

	/** Moves the activity's content into this view and puts this view in its place. */
	public void attachToActivity(Activity activity, int slideStyle) {
		// slideStyle is ignored, so only the content view moves even for SLIDING_WINDOW, which in
		// the library moves the whole window, title bar included.
		ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
		while (content.getChildCount() > 0) {
			View child = content.getChildAt(0);
			content.removeViewAt(0);
			above.addView(child);
		}
		content.addView(this, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	public boolean isMenuShowing() {
		return showing;
	}

	public void toggle() {
		if (showing) {
			showContent();
		} else {
			showMenu();
		}
	}

	private void showMenu() {
		boolean wasShowing = showing;
		showing = true;
		settle();
		if (!wasShowing && onOpenListener != null) {
			onOpenListener.onOpen();
		}
	}

	private void showContent() {
		showing = false;
		settle();
	}

	private int openX() {
		int width = getWidth() > 0 ? getWidth() : getResources().getDisplayMetrics().widthPixels;
		return width - behindOffset;
	}

	private void settle() {
		// The content jumps straight to its place, whereas the library's toggle animates the
		// slide.
		moveContent(showing ? openX() : 0);
	}

	private void moveContent(float x) {
		above.setTranslationX(x);
		behind.setVisibility(x > 0 ? View.VISIBLE : View.INVISIBLE);
		// Fading here lowers the menu's alpha, whereas the library draws a dark overlay over the
		// menu.
		behind.setAlpha(1 - fadeDegree * (1 - x / openX()));
		invalidate();
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			downX = ev.getX();
			downY = ev.getY();
			dragging = false;
			// A touch on the shifted content belongs to the menu: a tap closes it.
			return showing && downX >= openX();
		case MotionEvent.ACTION_MOVE:
			if (!dragging && canDrag()) {
				float dx = ev.getX() - downX;
				dragging = Math.abs(dx) > touchSlop && Math.abs(dx) > Math.abs(ev.getY() - downY)
						&& (showing ? dx < 0 : dx > 0);
			}
			return dragging;
		default:
			return false;
		}
	}

	private boolean canDrag() {
		if (showing) {
			return true;
		}
		return touchModeAbove == TOUCHMODE_FULLSCREEN || (touchModeAbove == TOUCHMODE_MARGIN && downX <= margin);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		float base = showing ? openX() : 0;
		float x = Math.max(0, Math.min(openX(), base + ev.getX() - downX));
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			return true;
		case MotionEvent.ACTION_MOVE:
			if (!dragging && canDrag() && Math.abs(ev.getX() - downX) > touchSlop) {
				dragging = true;
			}
			if (dragging) {
				moveContent(x);
			}
			return true;
		case MotionEvent.ACTION_UP:
			if (!dragging) {
				showContent();
			} else if (x > openX() / 2) {
				showMenu();
			} else {
				showContent();
			}
			dragging = false;
			return true;
		default:
			settle();
			return true;
		}
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		int left = (int) above.getTranslationX();
		if (shadow != null && left > 0) {
			shadow.setBounds(left - shadowWidth, 0, left, getHeight());
			shadow.draw(canvas);
		}
	}
}
