/*
 * Holds one keyboard's settings parsed from an XML resource named after it, plus static helpers
 * for which keyboards exist, which are enabled and which is current. Enabled flags live in one
 * preference file keyed by keyboard name, and the current keyboard name in another. The default
 * keyboard from resources is always treated as enabled, and getCurrentKeyboard falls back to it
 * when the stored keyboard is not enabled.
 */
package com.zalmevio.latin;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.content.res.XmlResourceParser;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.xmlpull.v1.XmlPullParserException;

public class KeyboardConfig {

	/**
	 * Fields stay at Java defaults until getKeyboard meets the tag that sets them.
	 */
	protected KeyboardConfig(String name) {
		this.name = name;
	}
	
	private static final String PREFERENCES_ACTIVE_LANGUAGES = "active_languages";
	/**
	 * Used both as the preference file name and as the single key in it that holds the current
	 * keyboard name.
	 */
	private static final String PREFERENCES_CURRENT_LANGUAGE = "current_language";

	public int qwerty;
	public int alpha;
	public int dictionary;
	public String code;
	public String encoding;
	public String font;
	public String label;
	public String name;
	public String go;
	public String next;
	public String send;
	public String abc;
	public int length;
	public int size;
	public int offset;
	public boolean rtl;
	public boolean latin;
	public boolean capitalization;
	/**
	 * Keyed by the character of a separate first tap; the value is prepended to words matched on
	 * the remaining traces.
	 */
	public Map<Character, String> prefix = new HashMap<Character, String>();
	/**
	 * Symbol to the value of its end attribute, false when the attribute is absent.
	 */
	public Map<Character, Boolean> nonletter = new HashMap<Character, Boolean>();
	/**
	 * One byte per character of the chars attribute; the cast keeps only the low 8 bits of each
	 * character.
	 */
	public byte[] map = null;

	/**
	 * Reads names from the keyboards array until an index has no value or holds the literal string
	 * "null", which is not included.
	 */
	public static List<String> getKeyboards(Context ctx) {
    	
    	List<String> languages = new ArrayList<String>();
    	
    	TypedArray keyboardArray = ctx.getResources().obtainTypedArray(R.array.keyboards);
    	
    	int i = 0;
    	
    	while (keyboardArray.hasValue(i)) {
    		String language = keyboardArray.getString(i);
    		if (language.equals("null")) break;
    		languages.add(language);
    		++i;
    	}
      
    	keyboardArray.recycle();
    	
    	return languages;
    	
    }
	
	public static List<String> getEnabledKeyboards(Context ctx) {
    	
		List<String> languages = getKeyboards(ctx);
    	
    	List<String> enabled = new ArrayList<String>();
    	
    	for (String lang : languages) {
    		if (isKeyboardEnabled(ctx, lang)) {
    			enabled.add(lang);
    		}
    	}
    	
    	return enabled;
    	
    }
	
	public static String getDefaultKeyboard(Context ctx) {

		return ctx.getResources().getString(R.string.default_keyboard);
		
	}

	/**
	 * The default keyboard is enabled without a preference lookup; any other keyboard is disabled
	 * until a true flag is stored for it.
	 */
	static boolean isKeyboardEnabled(Context ctx, String name) {

		boolean enabled = false;

		if (name.equals(getDefaultKeyboard(ctx)))  return true;
		
		SharedPreferences pref = ctx.getSharedPreferences(PREFERENCES_ACTIVE_LANGUAGES, Context.MODE_PRIVATE);

		enabled = pref.getBoolean(name, enabled);
		
		return enabled;
		
	}
	
	static void setKeyboardEnabled(Context ctx, String name, boolean enabled) {
		
		SharedPreferences pref = ctx.getSharedPreferences(PREFERENCES_ACTIVE_LANGUAGES, Context.MODE_PRIVATE);
		
		// commit writes synchronously, so the flag is stored before this returns.
		pref.edit().putBoolean(name, enabled).commit();
		
	}
	
	static void setCurrentKeyboard(Context ctx, String name) {
		
		SharedPreferences pref = ctx.getSharedPreferences(PREFERENCES_CURRENT_LANGUAGE, Context.MODE_PRIVATE);

		pref.edit().putString(PREFERENCES_CURRENT_LANGUAGE, name).commit();
		
	}

	static String getCurrentKeyboard(Context ctx) {

		String def = getDefaultKeyboard(ctx);

		SharedPreferences pref = ctx.getSharedPreferences(PREFERENCES_CURRENT_LANGUAGE, Context.MODE_PRIVATE);

		String kb = pref.getString(PREFERENCES_CURRENT_LANGUAGE, def);
		
		// A stored name that is neither the default nor enabled is replaced by the default.
		if (!kb.equals(def) && !isKeyboardEnabled(ctx, kb)) {
			kb = def;
		}
		
		return kb;
		
	}
	
	public static KeyboardConfig getKeyboard(Context ctx, String kb) throws XmlPullParserException, IOException {

		KeyboardConfig cfg = new KeyboardConfig(kb);
		
		Resources res = ctx.getResources();

		// getIdentifier returns 0 when no xml resource has this name.
		int id = res.getIdentifier(kb, "xml", ctx.getPackageName());
		
		XmlResourceParser xrp = res.getXml(id);

		// Single-value tags overwrite earlier tags of the same kind, while prefix and nonletter
		// tags add entries, a repeated character replacing its earlier entry.
		while (xrp.getEventType() != XmlResourceParser.END_DOCUMENT) {
				
			switch (xrp.getEventType()) {

			case XmlResourceParser.START_TAG:

				String tag = xrp.getName();
				
				if (tag.equals("qwerty")) {
					cfg.qwerty = xrp.getAttributeResourceValue(null, "id", 0);
				} else if (tag.equals("alpha")) {
					cfg.alpha = xrp.getAttributeResourceValue(null, "id", 0);
				} else if (tag.equals("dictionary")) {
					cfg.dictionary = xrp.getAttributeResourceValue(null, "id", 0);
				} else if (tag.equals("keyboard")) {
					cfg.encoding = xrp.getAttributeValue(null, "encoding");
					cfg.font = xrp.getAttributeValue(null, "font");
					cfg.label = xrp.getAttributeValue(null, "label");
					cfg.code = xrp.getAttributeValue(null, "code");
					cfg.length = xrp.getAttributeIntValue(null, "length", 0);
					cfg.size = xrp.getAttributeIntValue(null, "size", 0);
					cfg.rtl = xrp.getAttributeBooleanValue(null, "rtl", false);
					// latin and capitalization default to true when absent, rtl to false.
					cfg.latin = xrp.getAttributeBooleanValue(null, "latin", true);
					cfg.capitalization = xrp.getAttributeBooleanValue(null, "capitalization", true);
				} else if (tag.equals("labels")) {
					cfg.go = xrp.getAttributeValue(null, "go");
					cfg.next = xrp.getAttributeValue(null, "next");
					cfg.send = xrp.getAttributeValue(null, "send");
					cfg.abc = xrp.getAttributeValue(null, "abc");
				} else if (tag.equals("prefix")) {
					// Only the first character of the match attribute is used as the key.
					char match = xrp.getAttributeValue(null, "match").toCharArray()[0];
					String output = xrp.getAttributeValue(null, "output");
					cfg.prefix.put(match, output);
				} else if (tag.equals("nonletter")) {
					char symbol = xrp.getAttributeValue(null, "symbol").toCharArray()[0];
					Boolean end = xrp.getAttributeBooleanValue(null, "end", false);
					cfg.nonletter.put(symbol, end);
				} else if (tag.equals("map")) {
					cfg.offset = xrp.getAttributeIntValue(null, "offset", 0);
					String chars = xrp.getAttributeValue(null, "chars"); 
					cfg.map = new byte[chars.length()];
					for (int i = 0; i < chars.length(); i++) {
						cfg.map[i] = (byte)chars.charAt(i);
					}
				}
				
				break;
				
			case XmlResourceParser.END_TAG:					
				break;

			case XmlResourceParser.TEXT:
				break;
				
			}
			
			// Advancing at the end of every pass moves the loop toward END_DOCUMENT; only
			// START_TAG events do work.
			xrp.next();
			
		}
		
		xrp.close();
		
		return cfg;
		
	}
	
}
