/*
 * Builds the keyboard's settings screen and exposes the stored boolean options to the rest of the
 * program. onCreate wires each row of the settings layout: language opens another activity, theme
 * and layout open single-choice dialogs, six rows are bound to boolean keys in the "settings"
 * preferences file, and the upgrade row calls Utils.upgrade. The static getters read those same
 * keys through a process-wide cache, so a value stays fixed until clearCache empties it. After
 * wiring, every row past the seventh in the wrapper is disabled.
 */
package com.zalmevio.latin;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.xmlpull.v1.XmlPullParserException;

public class MainSettings extends Activity {
	public static final boolean isFullVersion = false;
	
	/**
	 * Name of the SharedPreferences file; the keys below live in it and are shared by the checkbox
	 * bindings in onCreate and by getBoolean, so renaming one side alone would split reads from
	 * writes.
	 */
	private static final String PREFERENCES_SETTINGS = "settings";
	private static final String PREFERENCES_AUTO_SPACE = "auto_space";
	private static final String PREFERENCES_AUTO_CAP = "auto_capitalize";
	private static final String PREFERENCES_AUTO_CORRECT = "auto_correct";
	private static final String PREFERENCES_HIDE_CANDIDATES = "hide_candidates";
	private static final String PREFERENCES_VIBRATE = "vibrate";
	private static final String PREFERENCES_BEEP = "beep";
	
	/**
	 * Static cache keyed by preference name; getBoolean fills it on first read and never refreshes
	 * an entry, so it survives activity instances and only clearCache drops it.
	 */
	private static Map<String, Boolean> mCache = new HashMap<String, Boolean>(); 

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.settings);
		
		// language selection hook
        LinearLayout select = (LinearLayout) findViewById(R.id.itemSettingsLanguages);
        select.setOnClickListener(new View.OnClickListener() 
        {
			public void onClick(View v) 
			{
				startActivity(new Intent(MainSettings.this, LanguageSelector.class));
			}
		});
        
        // theme selection hook
        LinearLayout themes = (LinearLayout) findViewById(R.id.itemSettingsThemes);
        themes.setOnClickListener(new View.OnClickListener() 
        {
			public void onClick(View v) 
			{				
				createThemesDialog();
			}
		});
        
        // current layout selection
        LinearLayout layout = (LinearLayout) findViewById(R.id.itemSettingsLayout);
        layout.setOnClickListener(new View.OnClickListener() 
        {
			public void onClick(View v) 
			{				
				createLayoutDialog();
			}
		});      
        
        // hook auto space
        Utils.bindCheckBoxedItem(this, R.id.itemSettingsAutoSpace, PREFERENCES_SETTINGS, PREFERENCES_AUTO_SPACE, false);
        
        // hook auto capitalize
        Utils.bindCheckBoxedItem(this, R.id.itemSettingsAutoCap, PREFERENCES_SETTINGS, PREFERENCES_AUTO_CAP, true);
        
        // hook auto correct
        Utils.bindCheckBoxedItem(this, R.id.itemSettingsAutoCorrect, PREFERENCES_SETTINGS, PREFERENCES_AUTO_CORRECT, true);

        // hook hide candidates
        Utils.bindCheckBoxedItem(this, R.id.itemSettingsHideCandidates, PREFERENCES_SETTINGS, PREFERENCES_HIDE_CANDIDATES, false);
        
        // hook beep
        Utils.bindCheckBoxedItem(this, R.id.itemSettingsBeep, PREFERENCES_SETTINGS, PREFERENCES_BEEP, true);
        
        // hook vibrate
        Utils.bindCheckBoxedItem(this, R.id.itemSettingsVibrate, PREFERENCES_SETTINGS, PREFERENCES_VIBRATE, false);
        
        // upgrade menu item
        final WeakReference<Context> ctx = new WeakReference<Context>(this);
        LinearLayout upgrade = (LinearLayout) findViewById(R.id.itemSettingsUpgrade);
        upgrade.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Context context = Utils.getContext(ctx);
				if(context != null) {
					Utils.upgrade(context, false);
				}
			}
		});
        
        // Runs last, after all rows are wired, so the disabled rows keep their listeners but are
        // switched off.
        disableOptions();
	}
	
	
	/**
	 * Lists every known layout by its label in a single-choice dialog and saves the picked name.
	 * Labels come from parsing each layout; a layout that parses to null shows as "???", while a
	 * parse or read error aborts the whole dialog. checkedIndex stays -1 when the current layout
	 * is not in the list, which leaves no item checked.
	 */
	private void createLayoutDialog() {
		String current = LayoutConfig.getCurrentLayout(this);
		int checkedIndex = -1;		
		List<String> layouts = LayoutConfig.getLayouts(this);
		CharSequence[] items = new String[layouts.size()];		
		try {			
			for(int i=0; i<layouts.size(); i++) {
				String name = layouts.get(i);
				LayoutConfig layout = LayoutConfig.getLayout(this, name);
				items[i] = (layout == null ? "???" : layout.label); 
				if(name.equals(current)) {
					checkedIndex = i;
				}
			}
		} catch (XmlPullParserException e) {
			e.printStackTrace();
			return;
		} catch (IOException e) {
			e.printStackTrace();
			return;
		}
		
		final WeakReference<Context> ctx = new WeakReference<Context>(this);
		AlertDialog.Builder builder = new AlertDialog.Builder(this); 
		builder.setTitle(getResources().getText(R.string.settings_layout));
		// The item index maps straight back into the layouts list, because items was filled in the
		// same order.
		builder.setSingleChoiceItems(items, checkedIndex, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int item) {
				Context context = Utils.getContext(ctx);
				if(context != null) {
					// The choice is written through the weakly held context and silently dropped
					// if it is gone; the dialog is dismissed either way.
					LayoutConfig.setCurrentLayout(context, layouts.get(item));
				}
				dialog.dismiss();
			}
		});
		
		AlertDialog alert = builder.create();
		alert.show();
	}

	/**
	 * Same flow as createLayoutDialog, but over themes: label per theme, "???" for a null theme,
	 * -1 when the current theme is absent, and the chosen name saved via ThemeConfig.
	 */
	private void createThemesDialog() {
		String current = ThemeConfig.getCurrentTheme(this);
		int checkedIndex = -1;		
		List<String> themes = ThemeConfig.getThemes(this);
		CharSequence[] items = new String[themes.size()];		
		try {			
			for(int i=0; i<themes.size(); i++) {
				String name = themes.get(i);
				ThemeConfig theme = ThemeConfig.getTheme(this, name);
				items[i] = (theme == null ? "???" : theme.label); 
				if(name.equals(current)) {
					checkedIndex = i;
				}
			}
		} catch (XmlPullParserException e) {
			e.printStackTrace();
			return;
		} catch (IOException e) {
			e.printStackTrace();
			return;
		}
		
		final WeakReference<Context> ctx = new WeakReference<Context>(this);
		AlertDialog.Builder builder = new AlertDialog.Builder(this); 
		builder.setTitle(getResources().getText(R.string.settings_theme));
		builder.setSingleChoiceItems(items, checkedIndex, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int item) {
				Context context = Utils.getContext(ctx);
				if(context != null) {
					ThemeConfig.setCurrentTheme(context, themes.get(item));
				}
				dialog.dismiss();
			}
		});
		
		AlertDialog alert = builder.create();
		alert.show();
	}
	
	/**
	 * Disables the wrapper's children from index 7 onward; with, say, ten children, indexes 7, 8
	 * and 9 are turned off and the first seven stay usable.
	 */
	private void disableOptions() {
        LinearLayout wrapper = (LinearLayout) findViewById(R.id.itemSettingsWrapper);

        // disable every option after the first seven
        for(int i=7; i<wrapper.getChildCount(); i++) {
        	Utils.setEnabled(wrapper.getChildAt(i), false);
        }
	}
	
	/**
	 * Each getter passes the same default that onCreate gives the matching checkbox.
	 */
	public static boolean getVibrate(Context c) {
		return getBoolean(c, PREFERENCES_VIBRATE, false);
	}
	
	public static boolean getBeep(Context c) {
		return getBoolean(c, PREFERENCES_BEEP, true);
	}
	
	public static boolean getAutoSpace(Context c) {
		return getBoolean(c, PREFERENCES_AUTO_SPACE, false);
	}

	public static boolean getAutoCap(Context c) {
		return getBoolean(c, PREFERENCES_AUTO_CAP, true);
	}
	
	public static boolean getAutoCorrect(Context c) {
		return getBoolean(c, PREFERENCES_AUTO_CORRECT, true);
	}

	public static boolean getHideCandidates(Context c) {
		return getBoolean(c, PREFERENCES_HIDE_CANDIDATES, false);
	}
	
	/**
	 * Reads the cache first; on a miss it loads the key from the "settings" file with the given
	 * default and stores the result, so the default used on the first call for a key is the one
	 * remembered.
	 */
	private static boolean getBoolean(Context c, String key, boolean defaultValue) {
		Boolean cached = mCache.get(key);
		if (cached == null) {
			cached = c.getSharedPreferences(PREFERENCES_SETTINGS, Context.MODE_PRIVATE).getBoolean(key, defaultValue);
			mCache.put(key, cached);
		}
		return cached;
	}
	
	/**
	 * Must be called for the getters to see values written to preferences after their first read.
	 */
	public static void clearCache() {
		mCache.clear();
	}
}
