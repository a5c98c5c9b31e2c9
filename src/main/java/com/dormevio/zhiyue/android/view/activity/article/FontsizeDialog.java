/*
 * Builds a small font-size picker from a Builder that stores one listener per size in a three-slot
 * array, with index 0 for small, 1 for normal and 2 for large. The constructor places the window
 * below the given top margin and wires each of the three buttons to its slot by that index. The
 * static helpers convert between stored size strings and those indexes, and they depend on
 * initFontSize having run first.
 */
package com.dormevio.zhiyue.android.view.activity.article;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.dormevio.zhiyue.android.R;
import com.dormevio.zhiyue.android.utils.FontSizeMap;

/**
 * The article font-size picker: small, normal and large buttons near the top of the screen, the
 * current one selected. A tap selects its button, closes the dialog and calls that button's
 * listener (negative = small, neutral = normal, positive = large). The size values are
 * FontSizeMap.VALUES (index 0 small, 1 normal, 2 large), as stored in the user settings.
 */
public class FontsizeDialog extends Dialog {

	/**
	 * Null until initFontSize runs; matchIndex and getFontSize both read it.
	 */
	private static String[] fontSizes;

	private static final int[] BUTTON_IDS = { R.id.btn_font_small, R.id.btn_font_normal, R.id.btn_font_large };

	/**
	 * Maps each button index to the DialogInterface constant passed to its listener.
	 */
	private static final int[] WHICH = { DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_NEUTRAL,
			DialogInterface.BUTTON_POSITIVE };

	public static void initFontSize(Context context) {
		fontSizes = FontSizeMap.VALUES;
	}

	/**
	 * The index of a stored size value; an unknown value counts as normal (1).
	 */
	public static int matchIndex(String fontSize) {
		// Compares with equals, so a null fontSize matches nothing and falls through to the
		// default 1.
		for (int i = 0; i < fontSizes.length; i++) {
			if (fontSizes[i].equals(fontSize)) {
				return i;
			}
		}
		return 1;
	}

	public static String getFontSize(int index) {
		// The index must be 0 to 2, or the array access throws.
		return fontSizes[index];
	}

	final View[] buttons = new View[3];

	private FontsizeDialog(Context context, final DialogInterface.OnClickListener[] listeners, int marginTop,
			int selectedBtn) {
		super(context);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.fontsize_dialog);
		setCanceledOnTouchOutside(true);

		WindowManager.LayoutParams params = getWindow().getAttributes();
		params.gravity = Gravity.TOP;
		// Converts dp to pixels: a 48 dp margin at density 2.0 places the window 96 px from the
		// top.
		params.y = (int) (marginTop * context.getResources().getDisplayMetrics().density);
		getWindow().setAttributes(params);

		for (int i = 0; i < buttons.length; i++) {
			final int index = i;
			buttons[i] = findViewById(BUTTON_IDS[i]);
			buttons[i].setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The tapped button is marked and the dialog closed before the listener runs;
					// a slot left unset only closes the dialog.
					select(index);
					dismiss();
					if (listeners[index] != null) {
						listeners[index].onClick(FontsizeDialog.this, WHICH[index]);
					}
				}
			});
		}
		// An index outside 0 to 2 leaves no button selected.
		select(selectedBtn);
	}

	private void select(int index) {
		for (int i = 0; i < buttons.length; i++) {
			buttons[i].setSelected(i == index);
		}
	}

	public static class Builder {
		final Context context;
		final DialogInterface.OnClickListener[] listeners = new DialogInterface.OnClickListener[3];
		int marginTop = 0;
		/**
		 * Starts at the normal size unless setSelectedBtn changes it.
		 */
		int selectedBtn = 1;

		public Builder(Context context) {
			this.context = context;
		}

		/** 大号字体 */
		public Builder setPositiveButton(DialogInterface.OnClickListener listener) {
			listeners[2] = listener;
			return this;
		}

		/** 正常字体 */
		public Builder setNeutralButton(DialogInterface.OnClickListener listener) {
			listeners[1] = listener;
			return this;
		}

		/** 小号字体 */
		public Builder setNegativeButton(DialogInterface.OnClickListener listener) {
			listeners[0] = listener;
			return this;
		}

		/** distance from the top of the screen, in dp */
		public Builder setMarginTop(int marginTop) {
			this.marginTop = marginTop;
			return this;
		}

		public Builder setSelectedBtn(int selectedBtn) {
			this.selectedBtn = selectedBtn;
			return this;
		}

		public FontsizeDialog create() {
			return new FontsizeDialog(context, listeners, marginTop, selectedBtn);
		}
	}
}
