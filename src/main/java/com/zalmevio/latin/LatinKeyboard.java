/*
 * Scales every key row of a parsed keyboard layout by one of three height factors, with separate
 * persisted choices for portrait and landscape. The chosen indexes live in static fields shared by
 * all instances: loadHeightPreferences copies them from SharedPreferences, toggleHeight advances
 * and stores the one for the current orientation, and createRowFromXml applies the factor while a
 * layout is parsed. A change therefore reaches only keyboards built afterwards, and until
 * loadHeightPreferences runs both indexes stay 0 (factor 1.0).
 */
package com.zalmevio.latin;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.inputmethodservice.Keyboard;

public class LatinKeyboard extends Keyboard {
	private static final String PREFERENCES_SETTINGS = "settings";
	private static final String PREFERENCES_HEIGHT_PORTRAIT = "height_portrait";
	private static final String PREFERENCES_HEIGHT_LANDSCAPE = "height_landscape";
	private static int portraitIndex = 0;
	private static int landscapeIndex = 0;
	/**
	 * Toggling walks these in order and wraps, so heights go 1.0 → 0.9 → 0.833 → 1.0 of the
	 * corrected row height.
	 */
	private static float[] heightFactors = {1.0f, 0.9f, 0.833f};

	public LatinKeyboard(Context context, int xmlLayoutResId) {
		super(context, xmlLayoutResId);
	}

	public LatinKeyboard(Context context, int xmlLayoutResId, int modeId) {
		super(context, xmlLayoutResId, modeId);
	}

	public LatinKeyboard(Context context, int layoutTemplateResId, CharSequence characters, int columns, int horizontalPadding) {
		super(context, layoutTemplateResId, characters, columns, horizontalPadding);
	}

	@Override
	protected Row createRowFromXml(Resources res, XmlResourceParser parser) {
		Row row = super.createRowFromXml(res, parser);
		row.defaultHeight = Dimens.correctHeight(res, row.defaultHeight);
		// The int height is multiplied by a float and narrowed back, so the result truncates: a
		// corrected height of 100 at index 2 becomes 83.
		row.defaultHeight *= getHeight(res);
		return row;
	}
	
	public float getHeight(Resources res) {
		// The R.bool.portrait resource decides which of the two indexes applies; toggleHeight
		// reads the same resource so both agree.
		boolean portrait = res.getBoolean(R.bool.portrait);
		return portrait ? heightFactors[portraitIndex] : heightFactors[landscapeIndex];
	}
	
	public static void toggleHeight(Context ctx) {
		boolean portrait = ctx.getResources().getBoolean(R.bool.portrait);
		String key = portrait ? PREFERENCES_HEIGHT_PORTRAIT : PREFERENCES_HEIGHT_LANDSCAPE;
		SharedPreferences preferences = ctx.getSharedPreferences(PREFERENCES_SETTINGS, Context.MODE_PRIVATE);
		int index = preferences.getInt(key, 0);
		// Wraps past the last factor: stored index 2 becomes (2 + 1) % 3 = 0.
		index = (index + 1) % heightFactors.length;
		preferences.edit().putInt(key, index).commit();
		// The static index is updated too, so the next keyboard built uses it without another
		// loadHeightPreferences call.
		if (portrait) portraitIndex = index;
		else landscapeIndex = index;
	}
	
	public static void loadHeightPreferences(Context ctx) {
		SharedPreferences preferences = ctx.getSharedPreferences(PREFERENCES_SETTINGS, Context.MODE_PRIVATE);
		portraitIndex = preferences.getInt(PREFERENCES_HEIGHT_PORTRAIT, 0);
		landscapeIndex = preferences.getInt(PREFERENCES_HEIGHT_LANDSCAPE, 0);
	}
}
