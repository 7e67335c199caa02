/*
 * Plays whole user sessions on the service through ImeHarness and checks the field's text, the
 * keys shown, stored settings and dialogs. Each test starts from a cleared settings cache. ime
 * builds a harness that has already passed the first-use tips, so touches type at once. Settings
 * are stored before a harness is built or before start restarts input, so the service reads them
 * when input begins. touch and watchHide reach the view and the service where the harness has no
 * gesture, such as a second finger or a request to hide.
 */
package com.zalmevio.latin;

import static android.text.InputType.*;
import static android.view.inputmethod.EditorInfo.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.inputmethodservice.Keyboard;
import android.os.Binder;
import android.os.Bundle;
import android.os.SystemClock;
import android.speech.SpeechRecognizer;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.TextView;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSpeechRecognizer;
import org.robolectric.util.ReflectionHelpers;

/** Issue 5: keyboards, languages, sweep commands, enter, automatic text, cursor, info, voice, tips, theme. */
@RunWith(RobolectricTestRunner.class)
public class KeysTest {
    final Context ctx = RuntimeEnvironment.getApplication();

    @Before
    public void newProcess() {
        MainSettings.clearCache(); // a static cache that a new process starts without
    }

    static ImeHarness ime() {
        return new ImeHarness().dismissTips();
    }

    static boolean has(ImeHarness h, int code) {
        // Looks only at each key's first code, on the keyboard now shown.
        for (Keyboard.Key k : h.view().getKeyboard().getKeys()) if (k.codes[0] == code) return true;
        return false;
    }

    void set(String key, boolean value) {
        ctx.getSharedPreferences("settings", 0).edit().putBoolean(key, value).commit();
    }

    // Job 6: shift, symbols, emoticons

    @Test
    public void shiftSymbolAndEmoticonKeyboards() {
        ImeHarness h = ime();
        // The service capitalises the first letter, giving X.
        h.type("x");
        h.tap(-1);
        h.type("ab");
        // Two taps in a row lock shift, so c and d are both capitals and the key stays on; the
        // single tap before shifted only a.
        h.tap(-1);
        h.tap(-1);
        h.type("cd");
        assertEquals("XAbCD", h.text());
        assertTrue(h.key(-1).on);
        // -2 swaps the letters for the digit page and back; -6 swaps between the two symbol pages.
        h.tap(-2);
        assertTrue(has(h, '1') && !has(h, 'q'));
        h.tap(-6);
        assertTrue(has(h, '~') && !has(h, '1'));
        h.tap(-6);
        assertTrue(has(h, '1'));
        h.tap(-2);
        assertTrue(has(h, 'q'));
        // Holding enter for 500 ms opens the emoticon keyboard and types no new line.
        h.longPress('\n', 500);
        assertTrue(has(h, -300) && !has(h, 'q'));
        assertEquals("XAbCD", h.text());
        h.tap(-300);
        // The emoticon key types a space and its text, then the letters return.
        assertEquals("XAbCD :-)", h.text());
        assertTrue(has(h, 'q'));
    }

    @Test
    public void numberDateAndPhoneFieldsGetPads() {
        ImeHarness h = ime();
        // Number and date fields get the same pad: digits and a comma, with no letters and no -2
        // key.
        for (int type : new int[] {TYPE_CLASS_NUMBER, TYPE_CLASS_DATETIME}) {
            h.field.setInputType(type);
            h.start(false);
            assertTrue(has(h, '5') && has(h, ',') && !has(h, 'q') && !has(h, -2));
        }
        h.tap('5');
        assertEquals("5", h.text());
        h.field.setInputType(TYPE_CLASS_PHONE);
        h.start(false);
        assertTrue(has(h, '+') && has(h, '#') && !has(h, '('));
        // On the phone pad, -2 opens a second page with brackets and no digits.
        h.tap(-2);
        assertTrue(has(h, '(') && !has(h, '1'));
        // Back in a text field, the letters return at the next start.
        h.field.setInputType(TYPE_CLASS_TEXT);
        h.start(false);
        assertTrue(has(h, 'q'));
    }

    @Test
    public void spaceSwitchesToTheNextEnabledLanguage() {
        // With one language, the space key shows its name without arrows.
        assertEquals("English", ime().key(' ').label);
        KeyboardConfig.setKeyboardEnabled(ctx, "keyboard_de", true);
        KeyboardConfig.setKeyboardEnabled(ctx, "keyboard_fr", true);
        ImeHarness h = ime();
        // Sweeps two letter widths long along space; a sweep to the right goes to the next enabled
        // language.
        int w = 2 * h.key('q').width;
        assertEquals("\u2190English\u2192", h.key(' ').label);
        h.sweepFrom(' ', w, 0);
        assertEquals("\u2190Deutsch\u2192", h.key(' ').label);
        // The choice is stored, as getCurrentKeyboard reads it back.
        assertEquals("keyboard_de", KeyboardConfig.getCurrentKeyboard(ctx));
        h.sweepWord("Zeit");
        assertEquals("Zeit", h.text());
        // Two left sweeps from Deutsch give English, then Français, so the order wraps from the
        // first language to the last.
        h.sweepFrom(' ', -w, 0);
        assertEquals("\u2190English\u2192", h.key(' ').label);
        h.sweepFrom(' ', -w, 0);
        assertEquals("\u2190Fran\u00e7ais\u2192", h.key(' ').label);
        // Here a long press on space brings back English and types nothing.
        h.longPress(' ', 500);
        assertEquals("\u2190English\u2192", h.key(' ').label);
        assertEquals("Zeit", h.text());
    }

    @Test
    public void hebrewMirrorsAndKeepsItsOwnLetters() {
        LayoutConfig.setCurrentLayout(ctx, "layout_dvorak");
        KeyboardConfig.setKeyboardEnabled(ctx, "keyboard_he", true);
        KeyboardConfig.setCurrentKeyboard(ctx, "keyboard_he");
        ImeHarness h = ime();
        // In Hebrew, the arrows in the space label are mirrored.
        assertEquals("\u2192\u05e2\u05d1\u05e8\u05d9\u05ea\u2190", h.key(' ').label);
        // Under Hebrew the Dvorak layout starts with this key, unlike the English Dvorak first key
        // checked later.
        assertEquals('/', h.view().getKeyboard().getKeys().get(0).codes[0]);
        h.tap(-2);
        // The symbol key's label is in Hebrew letters.
        assertEquals("\u05d0\u05d1\u05d2", h.key(-2).label);
        h.tap('(');
        h.tap(-6);
        h.tap('[');
        // Hebrew types the paired bracket: ( gives ) and [ gives ].
        assertEquals(")]", h.text());
        h.tap(-2);
        // A sweep along space to the next language brings back the English Dvorak layout.
        h.sweepFrom(' ', 2 * h.key(-5).width, 0);
        assertEquals('\'', h.view().getKeyboard().getKeys().get(0).codes[0]);
        h.tap(-2);
        assertEquals("ABC", h.key(-2).label);
        h.tap('[');
        // In English, [ types itself again.
        assertEquals(")][", h.text());
    }

    // Job 7: sweep commands

    @Test
    public void sweepCommands() throws Exception {
        ImeHarness h = ime();
        int u = h.key('q').width;
        // Six sweeps from the dot key, going left, up-left, up, up-right, right and down, type , '
        // ? " ! . in that order.
        int[] d = {-u, 0, -u, -u, 0, -u, u, -u, u, 0, 0, u};
        for (int i = 0; i < d.length; i += 2) h.sweepFrom('.', d[i], d[i + 1]);
        assertEquals(",'?\"!.", h.text());
        // Each upward sweep on -5 lowers the rows a step, from 50 to 45 to 41, stores the step
        // count for this orientation and types nothing.
        assertEquals(50, h.key('q').height);
        h.sweepFrom(-5, 0, -50);
        assertEquals(45, h.key('q').height);
        h.sweepFrom(-5, 0, -50);
        assertEquals(41, h.key('q').height);
        assertEquals(2, ctx.getSharedPreferences("settings", 0).getInt("height_portrait", 0));
        assertEquals(",'?\"!.", h.text());
        h = ime();
        // A new harness reads the stored step.
        assertEquals(41, h.key('q').height);
        h.sweepFrom(-5, 0, -50);
        // A third step up wraps back to the full height.
        assertEquals(50, h.key('q').height);
        AtomicInteger hides = watchHide(h.ime);
        // Swept down, -5 asks Android once to hide the keyboard.
        h.sweepFrom(-5, 0, 50);
        assertEquals(1, hides.get());
        assertEquals("", h.text());
    }

    /** Counts the keyboard's requests to Android to hide it. */
    @SuppressWarnings("unchecked")
    static AtomicInteger watchHide(LatinIME ime) throws Exception {
        AtomicInteger hides = new AtomicInteger();
        // The system interface through which the service asks to be hidden; the proxy takes the
        // service's calls on it.
        Class<?> c = Class.forName("com.android.internal.inputmethod.IInputMethodPrivilegedOperations");
        Object ops = Proxy.newProxyInstance(c.getClassLoader(), new Class<?>[] {c}, (p, m, a) -> {
            if (m.getName().equals("hideMySoftInput")) hides.incrementAndGet();
            // Completes any future argument, so a caller waiting on the reply goes on.
            for (Object o : a == null ? new Object[0] : a) if (o instanceof CompletableFuture) ((CompletableFuture<Object>) o).complete(null);
            // asBinder must give a binder; every other call returns null.
            return m.getName().equals("asBinder") ? new Binder() : null;
        });
        // Installs the proxy into the service's private mPrivOps holder through its set method.
        Object priv = ReflectionHelpers.getField(ime, "mPrivOps");
        priv.getClass().getMethod("set", c).invoke(priv, ops);
        return hides;
    }

    @Test
    public void sweepDirectionRules() {
        ImeHarness h = ime();
        // diagonal while neither side is over 2.4 times the other; anything downward is a dot
        int[] d = {-66, -30, -78, -30, 30, -90, 0, 30, -30, 30};
        for (int i = 0; i < d.length; i += 2) h.sweepFrom('\n', d[i], d[i + 1]);
        assertEquals("',?..", h.text());
    }

    @Config(qualifiers = "land")
    @Test
    public void heightStepsPerOrientationAndLandscapeCap() {
        ImeHarness h = ime();
        assertEquals(40, h.key('q').height); // 50 px rows capped to an eighth of the 320 px display height
        h.sweepFrom(-5, 0, -40);
        // One upward step gives 36 in landscape and is stored under height_landscape only, the
        // sole stored setting.
        assertEquals(36, h.key('q').height);
        assertEquals("{height_landscape=1}", ctx.getSharedPreferences("settings", 0).getAll().toString());
        RuntimeEnvironment.setQualifiers("port"); // the device turns: Android tells the running service
        // Portrait has no stored step, so the rows return to their full 50.
        h.ime.onConfigurationChanged(ctx.getResources().getConfiguration());
        assertEquals(50, h.key('q').height);
    }

    // Job 8: enter

    @Test
    public void enterPerformsTheFieldsAction() {
        ImeHarness h = ime();
        List<Integer> done = new ArrayList<Integer>();
        // The keyboard's actions arrive with no KeyEvent; the listener records those and reports
        // them handled.
        h.field.setOnEditorActionListener((v, a, e) -> e == null && done.add(a));
        Integer[] actions = {IME_ACTION_GO, IME_ACTION_SEARCH, IME_ACTION_NEXT, IME_ACTION_SEND, IME_ACTION_DONE};
        // Go, Next and Send show text labels; search shows its own icon and done shows the return
        // icon.
        String[] labels = {"Go", null, "Next", "Send", null};
        for (int i = 0; i < actions.length; i++) {
            h.field.setImeOptions(actions[i]);
            h.start(false);
            Keyboard.Key enter = h.key('\n');
            assertEquals(labels[i], enter.label);
            if (labels[i] == null) {
                int icon = i == 1 ? R.drawable.sym_keyboard_search : R.drawable.sym_keyboard_return;
                assertEquals(icon, shadowOf(enter.icon).getCreatedFromResId());
            }
            h.tap('\n');
            // Each tap performs the field's action exactly once, so the list grows by one each
            // time.
            assertEquals(Arrays.asList(actions).subList(0, i + 1), done);
        }
        // Performing actions types nothing.
        assertEquals("", h.text());
    }

    @Test
    public void enterTypesANewLineWithoutAnAction() {
        // In a multi-line field with IME_ACTION_GO, enter has no label and types a new line.
        ImeHarness h = new ImeHarness(TYPE_CLASS_TEXT | TYPE_TEXT_FLAG_MULTI_LINE, IME_ACTION_GO).dismissTips();
        List<Integer> done = new ArrayList<Integer>();
        h.field.setOnEditorActionListener((v, a, e) -> e == null && done.add(a)); // actions the keyboard performs
        assertNull(h.key('\n').label);
        h.type("hi");
        h.tap('\n');
        // The typed word gets its capital, and the new line follows it.
        assertEquals("Hi\n", h.text());
        h.field.setInputType(TYPE_CLASS_TEXT);
        h.field.setImeOptions(IME_ACTION_GO | IME_FLAG_NO_ENTER_ACTION);
        h.start(false);
        assertNull(h.key('\n').label);
        h.tap('\n');
        // With IME_FLAG_NO_ENTER_ACTION, enter does not perform GO.
        assertFalse(done.contains(IME_ACTION_GO));
        h.field.setInputType(TYPE_CLASS_TEXT | TYPE_TEXT_VARIATION_PASSWORD); // 0x80 overrides the flag
        h.start(false);
        assertEquals("Go", h.key('\n').label);
        h.tap('\n');
        assertTrue(done.contains(IME_ACTION_GO));
    }

    // Job 9: automatic text

    @Test
    public void automaticCapitalsSpacesAndDots() {
        set("auto_space", true);
        // The letter after a dot brings a space and a capital, and two spaces after a word become
        // a dot and one space.
        ImeHarness h = ime();
        h.type("hi.");
        assertEquals("Hi.", h.text());
        h.type("no");
        assertEquals("Hi. No", h.text());
        h.type("  ");
        assertEquals("Hi. No. ", h.text());
        h.type("yes");
        assertEquals("Hi. No. Yes", h.text());
    }

    @Test
    public void automaticTextFollowsSettingsAndField() {
        ImeHarness h = ime();
        h.type("hi.no");
        assertEquals("Hi.no", h.text()); // auto space is off by default
        set("auto_space", true);
        h.field.setText("");
        h.field.setInputType(TYPE_CLASS_TEXT | TYPE_TEXT_VARIATION_URI);
        h.start(false);
        h.type("hi.no");
        // A URI field gets neither capitals nor spaces, although auto space is on.
        assertEquals("hi.no", h.text());
        set("auto_capitalize", false);
        h.field.setText("");
        h.field.setInputType(TYPE_CLASS_TEXT);
        h.start(false);
        h.type("hi.no");
        // With auto_capitalize off, the space after the dot still comes, but no capital.
        assertEquals("hi. no", h.text());
    }

    @Test
    public void shiftHeldWhileSpaceStartsCompoundMode() {
        ImeHarness h = ime();
        h.sweepWord("water");
        // The first finger holds shift while a second finger taps space, so pointer 1's down and
        // up come between pointer 0's.
        Keyboard.Key a = h.key(-1), b = h.key(' ');
        float[][] p = {{a.x + a.width / 2, a.y + a.height / 2}, {b.x + b.width / 2, b.y + b.height / 2}};
        long down = SystemClock.uptimeMillis();
        // Pointer index 1 in the action bits, as Android marks a second finger.
        int second = 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
        touch(h, down, MotionEvent.ACTION_DOWN, p[0]);
        touch(h, down, MotionEvent.ACTION_POINTER_DOWN | second, p);
        touch(h, down, MotionEvent.ACTION_POINTER_UP | second, p);
        touch(h, down, MotionEvent.ACTION_UP, p[0]);
        h.settle();
        // Space stays on afterwards, and the word before it gets a capital with no space after it.
        assertTrue(b.on);
        assertEquals("Water", h.text());
        h.sweepWord("world");
        // The next word joins the last with no space, and the mode ends after that one word.
        assertEquals("Waterworld", h.text());
        assertFalse(h.key(' ').on);
    }

    static void touch(ImeHarness h, long down, int action, float[]... p) {
        // Pointer ids follow array order, and each event comes 60 ms after the one before.
        MotionEvent.PointerProperties[] pp = new MotionEvent.PointerProperties[p.length];
        MotionEvent.PointerCoords[] pc = new MotionEvent.PointerCoords[p.length];
        for (int i = 0; i < p.length; i++) {
            pp[i] = new MotionEvent.PointerProperties();
            pp[i].id = i;
            pc[i] = new MotionEvent.PointerCoords();
            pc[i].x = p[i][0];
            pc[i].y = p[i][1];
            pc[i].pressure = 1;
        }
        ImeHarness.pass(60);
        MotionEvent me = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, p.length, pp, pc, 0, 0, 1, 1, 0, 0, 0, 0);
        h.view().dispatchTouchEvent(me);
        me.recycle();
    }

    // Job 10: cursor keys

    @Test
    public void cursorKeysRepeatAndReopenAWord() {
        ImeHarness h = ime();
        h.sweepWord("hello");
        h.sweepWord("world");
        // The service puts a space between the two swept words.
        assertEquals("Hello world", h.text());
        List<Integer> keys = new ArrayList<Integer>();
        // Robolectric's text layout cannot place a cursor by arrow keys: the field moves it a character, as on a device.
        h.field.setOnKeyListener((v, code, e) -> {
            if (e.getAction() == KeyEvent.ACTION_DOWN) {
                keys.add(code);
                h.field.setSelection(h.field.getSelectionStart() + (code == KeyEvent.KEYCODE_DPAD_LEFT ? -1 : 1));
            }
            return true;
        });
        h.tap(-2);
        // No candidates show on the symbol page.
        assertEquals(Arrays.asList(), h.candidates());
        h.longPress(-111, 700); // a move at the press's end, one at 400 ms, then one every 50 ms
        // A 700 ms hold gives moves at 400, 450 and so on to 700, which is seven, plus one at
        // release, making 8 moves, each to the left.
        assertEquals(8, keys.size());
        // From the end of Hello world at 11, eight moves left reach 3 inside Hello, and its
        // candidates come back.
        assertEquals(3, h.field.getSelectionStart());
        assertEquals(Arrays.asList("Hello", "Help"), h.candidates());
        h.tap(-112);
        // A tap on the right cursor key sends DPAD_RIGHT once.
        assertEquals(Integer.valueOf(KeyEvent.KEYCODE_DPAD_RIGHT), keys.get(8));
        assertEquals(4, h.field.getSelectionStart());
    }

    // Job 11: info key

    static ShadowAlertDialog info(ImeHarness h) throws InterruptedException {
        Thread.sleep(700); // the info key counts only 669 ms (real time) after the last key, itself included
        ShadowAlertDialog.reset();
        h.tap(-120);
        // The dialog does not open at the tap; it appears within 200 ms.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        ImeHarness.pass(200);
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void infoDialogOffersTutorialSharingAndSettings() throws Exception {
        ImeHarness h = ime();
        ShadowAlertDialog dialog = info(h);
        // The first item starts Tutorial, the second types the share link and a space, and the
        // third opens MainSettings.
        assertEquals("[Tutorial, Share this keyboard, Settings]", Arrays.toString(dialog.getItems()));
        dialog.clickOnItem(0);
        assertEquals(Tutorial.class.getName(), shadowOf(h.ime).getNextStartedActivity().getComponent().getClassName());
        info(h).clickOnItem(1);
        assertEquals(ctx.getString(R.string.browser_app_url_free) + " ", h.text());
        info(h).clickOnItem(2);
        assertEquals(MainSettings.class.getName(), shadowOf(h.ime).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void anotherKeyDuringTheInfoWaitCancelsTheDialog() {
        ImeHarness h = ime();
        h.tap(-120);
        h.tap('q');
        ImeHarness.pass(300);
        // A key pressed during the wait cancels the dialog and still types.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals("Q", h.text());
    }

    // Job 12: voice key

    @Test
    public void voiceKeyTypesWhatWasSaidInTheKeyboardsLanguage() {
        KeyboardConfig.setKeyboardEnabled(ctx, "keyboard_de", true);
        KeyboardConfig.setCurrentKeyboard(ctx, "keyboard_de");
        ImeHarness h = ime();
        h.tap(-200);
        SpeechRecognizer recognizer = ShadowSpeechRecognizer.getLatestSpeechRecognizer();
        // The recognizer is asked for the current keyboard's language.
        assertEquals("de", shadowOf(recognizer).getLastRecognizerIntent().getStringExtra("android.speech.extra.LANGUAGE"));
        Bundle results = new Bundle();
        results.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<String>(Arrays.asList("guten Tag")));
        shadowOf(recognizer).triggerOnResults(results);
        // The result is typed as given, with its lower-case first word unchanged.
        assertEquals("guten Tag", h.text());
    }

    // Job 13: tips

    static String tip(ImeHarness h) {
        TextView text = ((android.view.View) ReflectionHelpers.getField(h.view(), "mTipView")).findViewById(R.id.textTip);
        // The tip's code, from the view's private mTipKeyCode, then the tip's text.
        return ReflectionHelpers.getField(h.view(), "mTipKeyCode") + " " + text.getText();
    }

    @Test
    public void tipsStepOnEachTouchAndSurviveARestart() {
        ImeHarness h = new ImeHarness();
        // A new user sees this tip first; a tap moves on to the next tip and types nothing.
        assertEquals("46 " + ctx.getString(R.string.tip_dot), tip(h));
        h.tap('q');
        assertEquals("10 " + ctx.getString(R.string.tip_ret), tip(h));
        assertEquals("", h.text());
        h = new ImeHarness();
        // The tip reached survives a new service.
        assertEquals("10 " + ctx.getString(R.string.tip_ret), tip(h));
        for (int i = 0; i < 5; i++) h.tap('q');
        // Five more taps end the tips, and only then does q type.
        assertFalse(h.tipShown());
        h.tap('q');
        assertEquals("Q", h.text());
    }

    // Job 17: theme and layout

    @Test
    public void storedThemeAndKeyLayoutAreUsed() {
        ThemeConfig.setCurrentTheme(ctx, "theme_awareness");
        LayoutConfig.setCurrentLayout(ctx, "layout_dvorak");
        ImeHarness h = ime();
        LatinKeyboardView view = h.view();
        // The stored theme gives the view its background and its key text colour.
        assertEquals(R.drawable.awareness_keyboardbg, shadowOf(view.getBackground()).getCreatedFromResId());
        assertEquals(0xFF000000, (int) ReflectionHelpers.getField(view, "mKeyTextColor")); // clean_input_view
        // First key of the Dvorak layout.
        assertEquals('\'', view.getKeyboard().getKeys().get(0).codes[0]);
        Keyboard.Key dot = h.key('.');
        long down = SystemClock.uptimeMillis();
        h.touch(MotionEvent.ACTION_DOWN, dot.x + 5, dot.y + 5, down);
        // With the dot key held for 500 ms, the theme's dot-sweep image is drawn, and it goes away
        // on release.
        ImeHarness.pass(500);
        assertTrue(ReflectionHelpers.getField(view, "mDotSweepDraw"));
        assertEquals(R.drawable.awareness_dotsweep, (int) ReflectionHelpers.getField(view, "mDotSweepId"));
        h.touch(MotionEvent.ACTION_UP, dot.x + 5, dot.y + 5, down);
        h.settle();
        assertFalse(ReflectionHelpers.getField(view, "mDotSweepDraw"));
        h.sweepWord("hello");
        // Sweeping still types after the dot press.
        assertTrue(h.text().endsWith("hello"));
    }
}
