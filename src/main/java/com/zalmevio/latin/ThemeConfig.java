/*
 * Lists the theme names declared in a resource array, saves and restores the chosen one in private
 * preferences, and loads one theme's resource ids and strings from the XML resource that has the
 * same name. getCurrentTheme falls back to theme_classic when the stored name is absent or no
 * longer listed, and the name it returns can be passed to getTheme.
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

public class ThemeConfig {
    private static final String DEFAULT_THEME = "theme_classic";
    private static final String PREFERENCES_CURRENT_THEME = "current_theme";
    public String code;
    /**
     * Resource ids read from the theme XML, each 0 when its tag or id attribute is missing.
     */
    public int dotsweep;
    public int drawable;
    public String label;
    public int layout;
    public String name;

    protected ThemeConfig(String name) {
        this.name = name;
    }

    public static List<String> getThemes(Context ctx) {
        List<String> themes = new ArrayList<>();
        TypedArray themeArray = ctx.getResources().obtainTypedArray(R.array.themes);
        // Stops at the first index with no value or at a literal "null" entry, and entries after
        // it are dropped; for example, [a, b, null, c] yields [a, b].
        for (int index = 0; themeArray.hasValue(index); index++) {
            String theme = themeArray.getString(index);
            if (theme.equals("null")) {
                break;
            }
            themes.add(theme);
        }
        themeArray.recycle();
        return themes;
    }

    static void setCurrentTheme(Context ctx, String name) {
        SharedPreferences preferences = ctx.getSharedPreferences(PREFERENCES_CURRENT_THEME, Context.MODE_PRIVATE);
        // The preference file and its key share one name, and commit writes synchronously before
        // returning.
        preferences.edit().putString(PREFERENCES_CURRENT_THEME, name).commit();
    }

    static String getCurrentTheme(Context ctx) {
        SharedPreferences preferences = ctx.getSharedPreferences(PREFERENCES_CURRENT_THEME, Context.MODE_PRIVATE);
        String current = preferences.getString(PREFERENCES_CURRENT_THEME, DEFAULT_THEME);
        List<String> themes = getThemes(ctx);
        // A stored name that is no longer in the array resolves to the default instead of a name
        // with no resource.
        return themes.indexOf(current) == -1 ? DEFAULT_THEME : current;
    }

    public static ThemeConfig getTheme(Context ctx, String name) throws XmlPullParserException, IOException {
        ThemeConfig config = new ThemeConfig(name);
        Resources resources = ctx.getResources();
        // getIdentifier returns 0 when no xml resource has this name, and getXml then throws
        // Resources.NotFoundException.
        int id = resources.getIdentifier(name, "xml", ctx.getPackageName());
        XmlResourceParser parser = resources.getXml(id);
        // A tag without its attribute leaves 0 or null, and a repeated tag overwrites the earlier
        // value.
        while (parser.getEventType() != XmlResourceParser.END_DOCUMENT) {
            if (parser.getEventType() == XmlResourceParser.START_TAG) {
                String tag = parser.getName();
                if (tag.equals("layout")) {
                    config.layout = parser.getAttributeResourceValue(null, "id", 0);
                } else if (tag.equals("drawable")) {
                    config.drawable = parser.getAttributeResourceValue(null, "id", 0);
                } else if (tag.equals("dotsweep")) {
                    config.dotsweep = parser.getAttributeResourceValue(null, "id", 0);
                } else if (tag.equals("theme")) {
                    config.label = parser.getAttributeValue(null, "label");
                    config.code = parser.getAttributeValue(null, "code");
                }
            } else if (parser.getEventType() != XmlResourceParser.END_TAG && parser.getEventType() == XmlResourceParser.TEXT) {
            }
            // The parser advances on every event type, starting from the start of the document,
            // which moves the loop toward END_DOCUMENT.
            parser.next();
        }
        parser.close();
        return config;
    }
}
