/*
 * Keeps the display's shorter side in a static field, set by calc, so that correctHeight can cap
 * key rows in landscape. Until calc has run, the cap is skipped.
 */
package com.zalmevio.latin;

import android.content.Context;
import android.content.res.Resources;
import android.util.DisplayMetrics;

/**
 * The display's size, read once when the keyboard service starts, and the key-row heights that fit
 * it.
 */
public class Dimens {

	/**
	 * Rows of the tallest keyboard, which may take at most half of the display's short side.
	 */
	private static final int MAX_ROWS = 4;

	private static int sShortSide = 0;

	public static void calc(Context ctx) {
		DisplayMetrics dm = ctx.getResources().getDisplayMetrics();
		sShortSide = Math.min(dm.widthPixels, dm.heightPixels);
	}

	/**
	 * The row height unchanged in portrait; in landscape, where the display's short side is its
	 * height, capped so that the rows fill at most half of it.
	 */
	public static int correctHeight(Resources res, int rowHeight) {
		if (res.getBoolean(R.bool.portrait) || sShortSide <= 0) {
			return rowHeight;
		}
		// A 320 px short side gives 320 / 8 = 40, so 50 px rows become 40.
		return Math.min(rowHeight, sShortSide / (2 * MAX_ROWS));
	}
}
