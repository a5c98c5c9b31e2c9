/*
 * Holds a width and height pair, and turns an installed package's icon into a bitmap.
 */
package com.dormevio.zhiyue.android.utils.bitmap;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

/**
 * Bitmap helpers.
 */
public class ImageUtils {

	/**
	 * The size an image is drawn at.
	 */
	public static class ImageDrawInfo {
		final int width;
		final int height;

		public ImageDrawInfo(int width, int height) {
			this.width = width;
			this.height = height;
		}

		public int getWidth() {
			return width;
		}

		public int getHeight() {
			return height;
		}
	}

	/**
	 * Loads the launcher icon of an installed package as a bitmap.
	 */
	public static Bitmap reload(String packageName, Context context) throws PackageManager.NameNotFoundException {
		// A package that is not installed makes this throw NameNotFoundException.
		Drawable icon = context.getPackageManager().getApplicationIcon(packageName);
		if (icon instanceof BitmapDrawable)
			return ((BitmapDrawable) icon).getBitmap();
		// A drawable without an intrinsic size reports -1, so each side is held at no less than 1
		// pixel for createBitmap.
		int w = Math.max(1, icon.getIntrinsicWidth());
		int h = Math.max(1, icon.getIntrinsicHeight());
		Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		// The bounds must be set before draw, since the drawable draws into its bounds.
		icon.setBounds(0, 0, w, h);
		icon.draw(new Canvas(bitmap));
		return bitmap;
	}
}
