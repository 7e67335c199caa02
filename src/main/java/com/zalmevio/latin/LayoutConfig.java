/*
 * Describes keyboard layouts declared in resources and remembers which one is selected. getLayouts
 * reads the name list from an array resource, getCurrentLayout checks the stored choice against
 * it, and getLayout parses the layout's XML resource into a LayoutConfig. The parser reads only
 * start tags, so a tag seen later overwrites a field set earlier; label can come from either a
 * label or a keyboardlayout tag.
 */
package com.zalmevio.latin;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.content.res.XmlResourceParser;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParserException;

public class LayoutConfig {
	public static final String DEFAULT_LAYOUT = "layout_default";
	public String name;
	public String label;
	public String code;
	public int alpha;
	public int layout;
	private static final String PREFERENCES_KEYBOARD_LAYOUT = "keyboard_layout";

	protected LayoutConfig(String name) {
		this.name = name;
	}
	
	public static List<String> getLayouts(Context ctx) {
		List<String> layouts = new ArrayList<String>();
		TypedArray layoutArray = ctx.getResources().obtainTypedArray(R.array.layouts);
		// Stops at the first missing entry or the literal string "null": entries a, b, "null", c
		// give [a, b].
		for (int index = 0; layoutArray.hasValue(index); index++) {
			String layout = layoutArray.getString(index);
			if (layout.equals("null")) break;
			layouts.add(layout);
		}
		layoutArray.recycle();
		return layouts;
	}

	static void setCurrentLayout(Context ctx, String name) {
		SharedPreferences preferences = ctx.getSharedPreferences(PREFERENCES_KEYBOARD_LAYOUT, Context.MODE_PRIVATE);
		preferences.edit().putString(PREFERENCES_KEYBOARD_LAYOUT, name).commit();		
	}

	static String getCurrentLayout(Context ctx) {
		SharedPreferences preferences = ctx.getSharedPreferences(PREFERENCES_KEYBOARD_LAYOUT, Context.MODE_PRIVATE);
		String current = preferences.getString(PREFERENCES_KEYBOARD_LAYOUT, DEFAULT_LAYOUT);
		List<String> layouts = getLayouts(ctx);
		// A stored name missing from the list falls back to DEFAULT_LAYOUT, as does an empty
		// store; the default itself is not checked against the list.
		if (layouts.indexOf(current) == -1) current = DEFAULT_LAYOUT;
		return current;
	}

	public static LayoutConfig getLayout(Context ctx, String name) throws XmlPullParserException, IOException {
		LayoutConfig config = new LayoutConfig(name);
		Resources r = ctx.getResources();
		// Looks up an xml resource whose resource name equals the layout name.
		int id = r.getIdentifier(name, "xml", ctx.getPackageName());
		XmlResourceParser xrp = r.getXml(id);
		while (xrp.getEventType() != XmlResourceParser.END_DOCUMENT) {
			if (xrp.getEventType() == XmlResourceParser.START_TAG) {
				String tag = xrp.getName();
				if (tag.equals("layout")) {
					// layout and alpha store resource ids, 0 when the attribute is absent.
					config.layout = xrp.getAttributeResourceValue(null, "id", 0);
				}
				else if (tag.equals("alpha")) {
					config.alpha = xrp.getAttributeResourceValue(null, "id", 0);
				}
				else if (tag.equals("label")) {
					int labelid = xrp.getAttributeResourceValue(null, "id", 0);
					// Resolves the label from a string resource, unlike keyboardlayout, which
					// takes it as literal text.
					config.label = r.getString(labelid);
				}
				else if (tag.equals("keyboardlayout")) {
					config.label = xrp.getAttributeValue(null, "label");
					config.code = xrp.getAttributeValue(null, "code");
				}
			}
			else if (xrp.getEventType() == XmlResourceParser.END_TAG) {
			}
			else if (xrp.getEventType() == XmlResourceParser.TEXT) {
			}
			// Advancing on every event type ends the loop at END_DOCUMENT.
			xrp.next();
		}
		xrp.close();
		return config;
	}
}
