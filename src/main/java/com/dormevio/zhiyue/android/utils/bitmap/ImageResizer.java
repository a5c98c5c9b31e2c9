/*
 * Decodes a file in two passes, first for its dimensions and then at a power-of-two sample size.
 * Large images are therefore never decoded at full size when a smaller size is asked for.
 */
package com.dormevio.zhiyue.android.utils.bitmap;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;

/**
 * Decodes image files scaled down by powers of two to about the size asked for.
 */
public abstract class ImageResizer extends ImageWorker {

	protected ImageResizer(Context context) {
		super(context);
	}

	/**
	 * A size of 0 (or less) leaves that side unconstrained; both 0 decodes at full size.
	 */
	public static Bitmap decodeSampledBitmapFromFile(String filename, int reqWidth, int reqHeight) {
		final BitmapFactory.Options options = new BitmapFactory.Options();
		// The bounds-only pass fills outWidth and outHeight without allocating pixels.
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(filename, options);
		options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
		options.inJustDecodeBounds = false;
		return BitmapFactory.decodeFile(filename, options);
	}

	/**
	 * The largest power of two that keeps both sides at least the requested size, e.g. 1600x1200
	 * asked at 400x300 gives 4.
	 */
	private static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
		int inSampleSize = 1;
		if (reqWidth <= 0 && reqHeight <= 0)
			return inSampleSize;
		// For example, 1000x800 asked at 300x300: halving once gives 500x400, both at least 300,
		// so the size becomes 2. Halving again gives 250 wide, under 300, so it stops at 2.
		while ((reqHeight <= 0 || options.outHeight / (inSampleSize * 2) >= reqHeight)
				&& (reqWidth <= 0 || options.outWidth / (inSampleSize * 2) >= reqWidth))
			inSampleSize *= 2;
		return inSampleSize;
	}

	public static Bitmap createBitmap(Bitmap source, int x, int y, int width, int height, Matrix m, boolean filter) {
		return Bitmap.createBitmap(source, x, y, width, height, m, filter);
	}
}
