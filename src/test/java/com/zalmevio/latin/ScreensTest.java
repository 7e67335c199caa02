/*
 * Drives the settings, language selector, setup and tutorial activities under Robolectric and
 * checks what each click shows, stores and starts. Activities are built with start and their rows
 * are clicked through their views. Stored choices are then read back from the "settings" shared
 * preferences or from the config classes. Several tests carry a choice over to the keyboard
 * through ImeHarness, whose start is called again after a screen has stored a setting, so the
 * keyboard sees the new value only from that restart on.
 */
package com.zalmevio.latin;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.inputmethod.InputMethodInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.Gallery;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowInputMethodManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
    /**
     * The application Robolectric creates for each test; the activities share it, so their
     * preferences can be read here.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * setup runs create, start, resume and visible, so the views are attached and clickable by the
     * time the activity is returned.
     */
    private static <T extends Activity> T start(Class<T> c) {
        return Robolectric.buildActivity(c).setup().get();
    }

    /**
     * A settings row is a RelativeLayout with its check box somewhere among its children; the loop
     * has no bound, so the row must hold a check box.
     */
    private static CheckBox box(Activity a, int row) {
        RelativeLayout r = a.findViewById(row);
        for (int i = 0; ; i++) if (r.getChildAt(i) instanceof CheckBox) return (CheckBox) r.getChildAt(i);
    }

    /**
     * Mode 0 is the private mode, the same file the screen writes; a key never written reads as
     * false.
     */
    private boolean stored(String key) {
        return app.getSharedPreferences("settings", 0).getBoolean(key, false);
    }

    /**
     * Each of the first three rows is clicked twice. The first click must flip both the box and
     * the stored value, and the second must store the original again, so the preferences end as
     * they began. The wrapper must then hold exactly ten rows, with rows 0 to 6 enabled and rows 7
     * to 9 disabled (row 6 enabled, row 7 not). The check boxes of hide candidates, beep and
     * vibrate must be disabled as well.
     */
    @Test
    public void settingsRowsToggleAndStoreOnlyTheFirstSevenAreEnabled() {
        MainSettings s = start(MainSettings.class);
        int[] rows = { R.id.itemSettingsAutoSpace, R.id.itemSettingsAutoCap, R.id.itemSettingsAutoCorrect };
        String[] keys = { "auto_space", "auto_capitalize", "auto_correct" };
        for (int i = 0; i < rows.length; i++) {
            boolean before = box(s, rows[i]).isChecked();
            s.findViewById(rows[i]).performClick();
            assertEquals(keys[i], !before, box(s, rows[i]).isChecked());
            assertEquals(keys[i], !before, stored(keys[i]));
            s.findViewById(rows[i]).performClick();
            assertEquals(keys[i], before, stored(keys[i]));
        }
        LinearLayout wrapper = s.findViewById(R.id.itemSettingsWrapper);
        assertEquals(10, wrapper.getChildCount());
        for (int i = 0; i < 10; i++) assertEquals("row " + i, i < 7, wrapper.getChildAt(i).isEnabled());
        for (int row : new int[] { R.id.itemSettingsHideCandidates, R.id.itemSettingsBeep, R.id.itemSettingsVibrate })
            assertFalse(box(s, row).isEnabled());
    }

    /**
     * Auto-correct is on by default, so "helo" becomes "hello" and the opening "x" is capitalised.
     * One click on a fresh settings screen turns it off. Only after h.start(false) restarts the
     * keyboard is the next "helo" left as typed, while the earlier corrected word stays in the
     * field.
     */
    @Test
    public void settingStoredByTheScreenReachesTheKeyboardOnItsNextStart() {
        ImeHarness h = new ImeHarness().dismissTips();
        h.type("x helo ");
        assertEquals("X hello ", h.text());
        start(MainSettings.class).findViewById(R.id.itemSettingsAutoCorrect).performClick();
        h.start(false);
        h.type("helo ");
        assertEquals("X hello helo ", h.text());
    }

    /**
     * Robolectric remembers the latest AlertDialog shown, so the click must open a new one or an
     * earlier dialog is returned.
     */
    private AlertDialog dialog(Activity a, int row) {
        a.findViewById(row).performClick();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /**
     * Both dialogs list display labels in a fixed order and check the stored choice, position 0
     * when nothing is stored. Item 2 of the theme list closes the dialog and stores
     * "theme_ice_cream", so reopening checks position 2. Item 3 of the layout list stores
     * "layout_dvorak" and is checked on reopening.
     */
    @Test
    public void themeAndLayoutDialogsListByLabelMarkTheCurrentAndStoreTheChoice() {
        MainSettings s = start(MainSettings.class);
        AlertDialog d = dialog(s, R.id.itemSettingsThemes);
        assertEquals(Arrays.asList("Classic", "Awareness", "Ice Cream", "Purple"), Arrays.asList(shadowOf(d).getItems()));
        assertEquals(0, d.getListView().getCheckedItemPosition());
        shadowOf(d).clickOnItem(2);
        assertFalse(d.isShowing());
        assertEquals("theme_ice_cream", ThemeConfig.getCurrentTheme(app));
        assertEquals(2, dialog(s, R.id.itemSettingsThemes).getListView().getCheckedItemPosition());

        d = dialog(s, R.id.itemSettingsLayout);
        assertEquals(Arrays.asList("Default", "QWERTY", "QWERTZ", "Dvorak"), Arrays.asList(shadowOf(d).getItems()));
        assertEquals(0, d.getListView().getCheckedItemPosition());
        shadowOf(d).clickOnItem(3);
        assertEquals("layout_dvorak", LayoutConfig.getCurrentLayout(app));
        assertEquals(3, dialog(s, R.id.itemSettingsLayout).getListView().getCheckedItemPosition());
    }

    /**
     * Languages starts LanguageSelector by its class. Upgrade sends ACTION_VIEW with the store
     * link. Robolectric does not check whether an activity resolves unless told to, so the store
     * intent is recorded as started.
     */
    @Test
    public void languagesOpensTheSelectorAndUpgradeTheStoreLink() {
        MainSettings s = start(MainSettings.class);
        s.findViewById(R.id.itemSettingsLanguages).performClick();
        assertEquals(LanguageSelector.class.getName(), shadowOf(s).getNextStartedActivity().getComponent().getClassName());
        s.findViewById(R.id.itemSettingsUpgrade).performClick();
        Intent i = shadowOf(s).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, i.getAction());
        assertEquals(s.getString(R.string.google_play_app_url), i.getDataString());
    }

    /**
     * With checkActivities(true), only intents that resolve can start, and only the browser link
     * is registered here. The store link therefore cannot start, and the screen must send the
     * browser link instead. The final null shows that exactly one activity was started.
     */
    @Test
    public void upgradeOpensTheBrowserLinkWhenNoStoreIsInstalled() {
        MainSettings s = start(MainSettings.class);
        String browser = s.getString(R.string.browser_app_url);
        ResolveInfo ri = new ResolveInfo();
        ri.activityInfo = new ActivityInfo();
        ri.activityInfo.packageName = "com.example.browser";
        ri.activityInfo.name = "Browser";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(browser)), ri);
        shadowOf(app).checkActivities(true);
        s.findViewById(R.id.itemSettingsUpgrade).performClick();
        Intent i = shadowOf(s).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, i.getAction());
        assertEquals(browser, i.getDataString());
        assertNull(shadowOf(s).getNextStartedActivity());
    }

    /**
     * The tall h1000dp screen lets the list lay out every language row as a child, since
     * getChildAt reaches only rows on screen. English, the default, must be checked and locked.
     * Clicks on rows 0, 3, 3 and 4 enable Deutsch, enable and then disable Français, and enable
     * עברית, leaving the stored list en, de, he.
     */
    @Test
    @Config(qualifiers = "h1000dp")
    public void languageSelectorEnablesKeyboardsAndTheKeyboardCyclesOnlyThroughThem() {
        ListView list = start(LanguageSelector.class).getListView();
        List<String> labels = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            labels.add(((TextView) row.findViewById(R.id.labelSelectLanguage)).getText().toString());
            CheckBox cb = row.findViewById(R.id.checkBoxSelectLanguage);
            boolean def = labels.get(i).equals("English");
            assertEquals(def, cb.isChecked());
            assertEquals(!def, row.isEnabled());
            assertEquals(!def, cb.isEnabled());
        }
        assertEquals(Arrays.asList("Deutsch", "English", "Español", "Français", "עברית", "Italiano"), labels);
        for (int i : new int[] { 0, 3, 3, 4 }) list.getChildAt(i).performClick();
        assertTrue(((CheckBox) list.getChildAt(0).findViewById(R.id.checkBoxSelectLanguage)).isChecked());
        assertEquals(Arrays.asList("keyboard_en", "keyboard_de", "keyboard_he"), KeyboardConfig.getEnabledKeyboards(app));

        ImeHarness h = new ImeHarness().dismissTips();
        List<String> seen = new ArrayList<>();
        // Each round sweeps from the space bar and records the current keyboard with the space
        // label. The keyboard must go to de, then he, then back to en, never reaching a language
        // left disabled.
        for (int i = 0; i < 3; i++) {
            h.sweepFrom(' ', h.key(' ').width / 2f, 0);
            seen.add(KeyboardConfig.getCurrentKeyboard(app) + " " + h.key(' ').label);
        }
        assertEquals(Arrays.asList("keyboard_de \u2190Deutsch\u2192", "keyboard_he \u2192עברית\u2190", "keyboard_en \u2190English\u2192"), seen);
    }

    /**
     * On first start the licence dialog is showing and cannot be cancelled. Refuse finishes the
     * activity once ImeHarness.idle has returned. On the second start, Accept closes the dialog
     * and keeps the activity running. Accepting is stored: a third start shows no new dialog, so
     * the latest dialog is still the accepted one.
     */
    @Test
    public void setupShowsTheLicenceFirstRefuseClosesAcceptIsStored() {
        SetupHelper a = start(SetupHelper.class);
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(d.isShowing());
        assertEquals(a.getString(R.string.eula_title), shadowOf(d).getTitle().toString());
        assertFalse(shadowOf(d).isCancelable());
        assertEquals("Refuse", d.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        d.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ImeHarness.idle();
        assertTrue(a.isFinishing());

        a = start(SetupHelper.class);
        d = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Accept", d.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ImeHarness.idle();
        assertFalse(d.isShowing());
        assertFalse(a.isFinishing());
        start(SetupHelper.class);
        assertSame(d, ShadowAlertDialog.getLatestAlertDialog());
    }

    /**
     * Records the call to showInputMethodPicker in shown, so the test can see that the picker was
     * asked for.
     */
    @Implements(InputMethodManager.class)
    public static class PickerShadow extends ShadowInputMethodManager {
        boolean shown;

        @Implementation
        protected void showInputMethodPicker() {
            shown = true;
        }
    }

    /**
     * The Config annotation puts PickerShadow in place for this test only, and Shadow.extract
     * returns that instance for the activity's manager. The enable row must start the input method
     * settings screen, and the select row must call the picker.
     */
    @Test
    @Config(shadows = PickerShadow.class)
    public void setupRowsOpenInputMethodSettingsAndPicker() {
        SetupHelper a = start(SetupHelper.class);
        a.findViewById(R.id.itemEnableZalmevio).performClick();
        assertEquals("android.settings.INPUT_METHOD_SETTINGS", shadowOf(a).getNextStartedActivity().getAction());
        PickerShadow picker = Shadow.extract(a.getSystemService(InputMethodManager.class));
        assertFalse(picker.shown);
        a.findViewById(R.id.itemSelectZalmevio).performClick();
        assertTrue(picker.shown);
    }

    /**
     * The screen reads the state back when its window gains focus, so onWindowFocusChanged(true)
     * comes before every check. The select row is usable only once the keyboard is enabled. The
     * blessing row shows only when the keyboard is selected, and the privacy row only while it is
     * not enabled. The message carries the state, such as "true false", to name the failing case.
     */
    private static void expect(SetupHelper a, boolean enabled, boolean selected) {
        a.onWindowFocusChanged(true);
        String state = enabled + " " + selected;
        assertEquals(state, enabled, ((CheckBox) a.findViewById(R.id.cbEnableZalmevio)).isChecked());
        assertEquals(state, selected, ((CheckBox) a.findViewById(R.id.cbSelectZalmevio)).isChecked());
        assertEquals(state, a.getString(enabled ? R.string.setup_enabled_demo : R.string.setup_enable_demo),
                ((TextView) a.findViewById(R.id.textEnableZalmevio)).getText().toString());
        assertEquals(state, a.getString(selected ? R.string.setup_selected_demo : R.string.setup_select_demo),
                ((TextView) a.findViewById(R.id.textSelectZalmevio)).getText().toString());
        assertEquals(state, enabled, a.findViewById(R.id.itemSelectZalmevio).isEnabled());
        assertEquals(state, enabled, a.findViewById(R.id.cbSelectZalmevio).isEnabled());
        assertEquals(state, selected, a.findViewById(R.id.itemBlessing).getVisibility() == View.VISIBLE);
        assertEquals(state, !enabled, a.findViewById(R.id.itemPrivacy).getVisibility() == View.VISIBLE);
    }

    /**
     * The keyboard counts as enabled when the list of enabled input methods holds this package's
     * LatinIME. It counts as selected when the secure default_input_method equals its flattened
     * name. The steps go from neither, to enabled only, to both, and then the blessing row
     * finishes the activity.
     */
    @Test
    public void setupReadsBackOnFocusWhetherTheKeyboardIsEnabledAndSelected() {
        SetupHelper a = start(SetupHelper.class);
        ShadowInputMethodManager imm = shadowOf(a.getSystemService(InputMethodManager.class));
        // flattenToString gives the "package/class" form, the same form as
        // "com.example.other/Other".
        String ime = new ComponentName(a, LatinIME.class).flattenToString();
        imm.setEnabledInputMethodInfoList(Arrays.asList(new InputMethodInfo("com.example.other", "Other", "Other", null)));
        Settings.Secure.putString(a.getContentResolver(), "default_input_method", "com.example.other/Other");
        expect(a, false, false);
        imm.setEnabledInputMethodInfoList(Arrays.asList(new InputMethodInfo("com.example.other", "Other", "Other", null),
                new InputMethodInfo(a.getPackageName(), LatinIME.class.getName(), "Zalmevio", null)));
        expect(a, true, false);
        Settings.Secure.putString(a.getContentResolver(), "default_input_method", ime);
        expect(a, true, true);
        a.findViewById(R.id.itemBlessing).performClick();
        assertTrue(a.isFinishing());
    }

    /**
     * The long press asserts that its listener consumed the press.
     */
    private static void press(Gallery g, boolean longPress) {
        int p = g.getSelectedItemPosition();
        View v = g.getSelectedView();
        if (longPress) assertTrue(g.getOnItemLongClickListener().onItemLongClick(g, v, p, p));
        else g.performItemClick(v, p, p);
        // The gallery's fling reposts itself at once; let 16 ms pass between frames, as a display does.
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        // The 100 frames of 16 ms give 1.6 s of clock time. At most one task runs per frame, so
        // each reposted fling step sees the clock move on.
        for (int i = 0; i < 100; i++) {
            ShadowSystemClock.advanceBy(Duration.ofMillis(16));
            if (!looper.isIdle()) looper.runOneTask();
        }
    }

    /**
     * The tutorial has 26 slides, 0 to 25, and a tap or a long press each move one slide on. The
     * loop alternates them for i from 2 to 24, 23 presses reaching slide 25. Only a press on that
     * last slide finishes the activity.
     */
    @Test
    public void tutorialTapOrLongPressMovesOnAndTheLastSlideCloses() {
        Tutorial t = start(Tutorial.class);
        Gallery g = t.findViewById(R.id.gallery);
        assertEquals(26, g.getCount());
        assertEquals(0, g.getSelectedItemPosition());
        press(g, false);
        assertEquals(1, g.getSelectedItemPosition());
        press(g, true);
        assertEquals(2, g.getSelectedItemPosition());
        for (int i = 2; i < 25; i++) press(g, i % 2 == 0);
        assertEquals(25, g.getSelectedItemPosition());
        assertFalse(t.isFinishing());
        press(g, false);
        assertTrue(t.isFinishing());
    }

    /**
     * clearCache empties what MainSettings held from earlier reads, so each getter falls back to
     * its default. Row by row, those defaults must match the checked state of the fresh check
     * boxes.
     */
    @Test
    public void gettersDefaultToWhatTheFreshCheckBoxesShow() {
        MainSettings.clearCache();
        MainSettings s = start(MainSettings.class);
        int[] rows = { R.id.itemSettingsAutoSpace, R.id.itemSettingsAutoCap, R.id.itemSettingsAutoCorrect,
                R.id.itemSettingsHideCandidates, R.id.itemSettingsBeep, R.id.itemSettingsVibrate };
        boolean[] got = { MainSettings.getAutoSpace(app), MainSettings.getAutoCap(app), MainSettings.getAutoCorrect(app),
                MainSettings.getHideCandidates(app), MainSettings.getBeep(app), MainSettings.getVibrate(app) };
        for (int i = 0; i < rows.length; i++) assertEquals("row " + i, box(s, rows[i]).isChecked(), got[i]);
    }

    /**
     * German is enabled and current, while the stored theme and layout name entries that do not
     * exist. On start the German keyboard is used, and the getters report "theme_classic" and
     * "layout_default" instead of the missing names. Clicking row 0 (Deutsch) then disables
     * German, so after the restart the keyboard is back on English and the space label carries no
     * arrows.
     */
    @Test
    public void storedChoicesFallBackWhenGoneOrDisabled() {
        KeyboardConfig.setKeyboardEnabled(app, "keyboard_de", true);
        KeyboardConfig.setCurrentKeyboard(app, "keyboard_de");
        ThemeConfig.setCurrentTheme(app, "theme_gone");
        LayoutConfig.setCurrentLayout(app, "layout_gone");
        ImeHarness h = new ImeHarness().dismissTips();
        assertEquals("\u2190Deutsch\u2192", h.key(' ').label);
        assertEquals("theme_classic", ThemeConfig.getCurrentTheme(app));
        assertEquals("layout_default", LayoutConfig.getCurrentLayout(app));
        start(LanguageSelector.class).getListView().getChildAt(0).performClick();
        h.start(false);
        assertEquals("English", h.key(' ').label);
        assertEquals("keyboard_en", KeyboardConfig.getCurrentKeyboard(app));
    }
}
