/*
 * Drives the image through a single Matrix. fit sets the matrix to the centred fitted scale,
 * pinches scale it about the fingers' focus, and drags translate it while zoomed. scale tracks the
 * zoom relative to the fit so the clamp applies to the cumulative zoom. zoomed remembers the last
 * state given to the listener, so the listener hears only changes.
 */
package com.dormevio.zhiyue.android.view.widget;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * An image that fits the view and can be pinch-zoomed (1x to 4x) and dragged while zoomed. The
 * CheckZoomListener hears true when the image leaves its fitted size and false when it returns.
 */
public class TouchImageView extends ImageView {

	public interface CheckZoomListener {
		void checkZoom(Boolean checked);
	}

	static final float MAX_SCALE = 4f;

	final Matrix matrix = new Matrix();
	final ScaleGestureDetector scaleDetector;
	final PointF last = new PointF();

	/** zoom relative to the fitted size */
	float scale = 1f;
	boolean zoomed = false;
	CheckZoomListener checkZoomListener;

	public TouchImageView(Context context) {
		this(context, null);
	}

	public TouchImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setScaleType(ScaleType.MATRIX);
		scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
			@Override
			public boolean onScale(ScaleGestureDetector detector) {
				zoomBy(detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
				return true;
			}
		});
	}

	public void setCheckZoomListener(CheckZoomListener listener) {
		this.checkZoomListener = listener;
	}

	/**
	 * Multiplies the zoom by factor around (focusX, focusY), kept within 1x to 4x; at 1x the image
	 * is fitted again.
	 */
	public void zoomBy(float factor, float focusX, float focusY) {
		// Example: at scale 3, a pinch factor of 1.5 asks for 4.5, which is clamped to 4, so the
		// matrix is scaled by 4/3 about the focus. Dividing by the old scale keeps the cumulative
		// zoom exact.
		float newScale = Math.max(1f, Math.min(MAX_SCALE, scale * factor));
		// Reaching 1x rebuilds the matrix with fit instead of scaling it, which also undoes any
		// pan.
		if (newScale == 1f) {
			scale = 1f;
			fit();
		} else {
			matrix.postScale(newScale / scale, newScale / scale, focusX, focusY);
			scale = newScale;
			setImageMatrix(matrix);
		}
		boolean nowZoomed = scale > 1f;
		if (nowZoomed != zoomed) {
			zoomed = nowZoomed;
			if (checkZoomListener != null) {
				checkZoomListener.checkZoom(zoomed);
			}
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		scaleDetector.onTouchEvent(event);
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			last.set(event.getX(), event.getY());
			break;
		case MotionEvent.ACTION_MOVE:
			// Panning is skipped during a pinch, so a pinch does not also drag the image, and at
			// 1x, so the fitted image stays put. last is still updated, so the next drag starts
			// from here.
			if (zoomed && !scaleDetector.isInProgress()) {
				matrix.postTranslate(event.getX() - last.x, event.getY() - last.y);
				setImageMatrix(matrix);
			}
			last.set(event.getX(), event.getY());
			break;
		case MotionEvent.ACTION_UP:
			// Any touch that ends at 1x counts as a click, even after moving; when zoomed, lifting
			// a finger does nothing.
			if (!zoomed) {
				performClick();
			}
			break;
		}
		return true;
	}

	@Override
	public void setImageDrawable(Drawable drawable) {
		super.setImageDrawable(drawable);
		// ImageView's constructor may set the image before this class's fields exist
		if (matrix != null) {
			scale = 1f;
			fit();
		}
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		fit();
	}

	/** Scales the image to fit the view, centred. */
	private void fit() {
		Drawable d = getDrawable();
		// Does nothing before layout or without a drawable of known size, which also keeps the
		// divisions below from dividing by zero.
		if (d == null || getWidth() == 0 || getHeight() == 0 || d.getIntrinsicWidth() <= 0
				|| d.getIntrinsicHeight() <= 0) {
			return;
		}
		// Example: a 1000x500 image in a 360x640 view takes min(0.36, 1.28) = 0.36, becomes
		// 360x180, and is moved down by (640 - 180) / 2 = 230.
		float fitScale = Math.min((float) getWidth() / d.getIntrinsicWidth(), (float) getHeight() / d.getIntrinsicHeight());
		matrix.setScale(fitScale, fitScale);
		matrix.postTranslate((getWidth() - d.getIntrinsicWidth() * fitScale) / 2,
				(getHeight() - d.getIntrinsicHeight() * fitScale) / 2);
		setImageMatrix(matrix);
	}
}
