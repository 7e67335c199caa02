/*
 * Types into a field through ImeHarness, which hosts the input method service, and checks the
 * field text and the candidate bar after taps, sweeps, deletes and candidate picks, in each
 * language. The helpers pick a keyboard by enabling it and making it current before a new harness
 * starts, find views in the service window by id, and tap candidate slots as a user would. Tests
 * that sleep or call pass let time go by, so timed key handling such as alternates and delete
 * works as it would on a device.
 */
package com.zalmevio.latin;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.UserDictionary;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.CompletionInfo;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

/** Jobs 1-5 and 14-16: the keyboard service typing into a field, as Android runs it. */
@RunWith(RobolectricTestRunner.class)
public class TypingTest {
    static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * The keyboard must be enabled and current before the harness starts, so that start uses it;
     * each call returns a new harness.
     */
    static ImeHarness on(String kb) {
        KeyboardConfig.setKeyboardEnabled(app(), kb, true);
        KeyboardConfig.setCurrentKeyboard(app(), kb);
        return new ImeHarness().dismissTips();
    }

    /**
     * Looks in the service's whole window, so the candidate bar's views are found as well as the
     * keyboard's.
     */
    static View v(ImeHarness h, int id) {
        return h.ime.getWindow().findViewById(id);
    }

    /** Whether the service's candidate bar is on screen. */
    static boolean barShown(ImeHarness h) {
        return v(h, R.id.scroll_view).isShown();
    }

    /** Taps the visible slot of the candidates row that shows text, as a user does. */
    static void pick(ImeHarness h, String text) {
        // Hidden slots are skipped, so a slot not on screen is never tapped; the failure lists the
        // candidates shown.
        ViewGroup row = (ViewGroup) v(h, R.id.candidates);
        for (int i = 0; i < row.getChildCount(); i++) {
            ViewGroup slot = (ViewGroup) row.getChildAt(i);
            if (slot.isShown() && ((TextView) slot.getChildAt(0)).getText().toString().equals(text)) {
                h.tapView(slot);
                return;
            }
        }
        fail(text + " not in " + h.candidates());
    }

    @Test
    public void start() {
        ImeHarness h = on("keyboard_he");
        assertTrue(h.view().isShown());
        assertNotNull(h.key('ש'));
        assertNotNull(v(h, R.id.candidates));
        h.type("שלום ");
        assertTrue(barShown(h));
    }

    /**
     * After "helo " is corrected, the bar leads with the typed word and must also hold "hello",
     * with more than two entries in all. auto_correct is committed false before a new harness
     * starts, so the second "helo" stays as typed.
     */
    @Test
    public void tapTypingCorrects() {
        ImeHarness h = on("keyboard_en");
        h.type("x helo ");
        assertEquals("X hello ", h.text());
        List<String> c = h.candidates();
        assertEquals("helo", c.get(0));
        assertTrue(c.toString(), c.contains("hello") && c.size() > 2);
        app().getSharedPreferences("settings", 0).edit().putBoolean("auto_correct", false).commit();
        h = on("keyboard_en");
        h.type("x helo ");
        assertEquals("X helo ", h.text());
    }

    @Test
    public void tapTypingCorrectsEachLanguage() {
        // Each case gives the language, the word typed without its accent, and the corrected word.
        // The text is compared in lower case, so the capital the first word gets does not matter.
        String[][] cases = { { "de", "uber", "über" }, { "es", "tambien", "también" }, { "fr", "tres", "très" },
                { "it", "perche", "perché" }, { "he", "שלון", "שלום" } };
        for (String[] c : cases) {
            ImeHarness h = on("keyboard_" + c[0]);
            h.type(c[1] + " ");
            assertEquals(c[0], c[2] + " ", h.text().toLowerCase());
        }
    }

    @Test
    public void sweepWritesListedWords() {
        // The first entry is the language code and the rest are words swept in turn. Each sweep's
        // top candidate must be that word, and the field must hold the words joined by single
        // spaces.
        String[][] cases = { { "en", "the", "water", "time" }, { "de", "zeit" }, { "es", "agua" }, { "fr", "monde" },
                { "it", "casa" }, { "he", "שלום", "תמיד" } };
        for (String[] c : cases) {
            ImeHarness h = on("keyboard_" + c[0]);
            String text = "";
            for (int i = 1; i < c.length; i++) {
                h.sweepWord(c[i]);
                text += (i > 1 ? " " : "") + c[i];
                assertEquals(c[i], h.candidates().get(0).toLowerCase());
            }
            assertEquals(text, h.text().toLowerCase());
        }
    }

    @Test
    @Config(qualifiers = "port")
    public void candidateBarIsOnScreenInPortrait() {
        ImeHarness h = on("keyboard_en");
        h.sweepWord("water");
        assertTrue(v(h, R.id.candidates).isShown());
        assertEquals("Water", h.candidates().get(0));
    }

    /**
     * No word fits "qpzm", so nothing is written. The bar stays up with the no-candidates message,
     * and a tap on it hides the bar.
     */
    @Test
    public void sweepThatFitsNothingShowsNoCandidatesAndTapHidesIt() {
        ImeHarness h = on("keyboard_en");
        h.sweepWord("qpzm");
        assertEquals("", h.text());
        assertTrue(barShown(h));
        TextView message = (TextView) ((ViewGroup) v(h, R.id.no_words)).getChildAt(0);
        assertEquals(app().getString(R.string.no_candidates), message.getText().toString());
        h.tapView(v(h, R.id.no_words));
        assertFalse(barShown(h));
    }

    /**
     * Picking "help" replaces the corrected "hello". For the next "helo", a tap on new_word takes
     * back the correction. For "zxqv", new_word followed by add_word opens a dialog. Its positive
     * button starts ACTION_VIEW on the store link.
     */
    @Test
    public void candidateBar() {
        ImeHarness h = on("keyboard_en");
        h.type("x helo ");
        pick(h, "help");
        assertEquals("X help ", h.text());
        h.type("helo ");
        h.tapView(v(h, R.id.new_word));
        assertEquals("X help helo ", h.text());
        h.type("zxqv ");
        h.tapView(v(h, R.id.new_word));
        h.tapView(v(h, R.id.add_word));
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        h.settle();
        Intent store = shadowOf(h.ime).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals(app().getString(R.string.google_play_app_url), store.getDataString());
    }

    @Test
    public void delete() throws Exception {
        ImeHarness h = on("keyboard_en");
        h.type("x ab");
        Thread.sleep(350);
        h.tap(-5);
        assertEquals("X a", h.text());
        h.type(" helo ");
        Thread.sleep(350);
        h.tap(-5);
        assertEquals("X a helo ", h.text());
        h.tap(-5);
        assertEquals("X a helo", h.text());
        h.type(" water");
        Thread.sleep(350);
        h.longPress(-5, 700);
        assertEquals("X a helo ", h.text());
        for (int dx : new int[] { -1, 1 }) {
            h.type("water");
            Thread.sleep(350);
            h.sweepFrom(-5, dx * 2 * h.key(-5).width, 0);
            assertEquals("X a helo ", h.text());
        }
    }

    /** Deleting a tapped word leaves none of its taps to the next sweep. */
    @Test
    public void sweepAfterDeletingATappedWord() throws Exception {
        // A long press and a sweep off delete are each tried on a fresh harness.
        for (boolean hold : new boolean[] { true, false }) {
            ImeHarness h = on("keyboard_en");
            h.type("go house little");
            Thread.sleep(350);
            if (hold) h.longPress(-5, 700); else h.sweepFrom(-5, 2 * h.key(-5).width, 0);
            h.sweepWord("people");
            assertEquals("Go house people", h.text());
        }
    }

    /**
     * Right after "cafe" the bar is empty. After 150 ms it offers only "é", the alternate of the
     * last letter, and picking it replaces the "e".
     */
    @Test
    public void keyAlternates() {
        ImeHarness h = on("keyboard_es");
        h.type("cafe");
        assertTrue(h.candidates().isEmpty());
        ImeHarness.pass(150);
        assertEquals("[é]", h.candidates().toString());
        pick(h, "é");
        assertEquals("Café", h.text());
    }

    /** Android's user dictionary provider, which Robolectric lacks. */
    public static class Words extends ContentProvider {
        final List<Object[]> rows = new ArrayList<Object[]>();

        public boolean onCreate() {
            return true;
        }

        public Cursor query(Uri u, String[] p, String s, String[] a, String o) {
            MatrixCursor c = new MatrixCursor(new String[] { "word", "locale" });
            for (Object[] r : rows) c.addRow(r);
            return c;
        }

        public Uri insert(Uri u, ContentValues v) {
            rows.add(new Object[] { v.get("word"), v.get("locale") });
            return u;
        }

        public String getType(Uri u) {
            return null;
        }

        public int delete(Uri u, String s, String[] a) {
            return 0;
        }

        public int update(Uri u, ContentValues v, String s, String[] a) {
            return 0;
        }
    }

    @Test
    public void userDictionaryWordIsSwept() throws Exception {
        // Registers the provider under the user dictionary's authority, so the insert below and
        // the service's reads reach it.
        Robolectric.setupContentProvider(Words.class, UserDictionary.AUTHORITY);
        ContentValues word = new ContentValues();
        word.put("word", "zebra");
        word.put("locale", "en");
        app().getContentResolver().insert(UserDictionary.Words.CONTENT_URI, word);
        ImeHarness h = on("keyboard_en");
        // The service reads the user dictionary on a thread of its own.
        Dict d = ReflectionHelpers.getField(ReflectionHelpers.getField(h.ime, "mEngine"), "mUserDict");
        // Waits at most 1000 × 5 ms = 5 s for the user dictionary to finish loading before the
        // sweep.
        for (int i = 0; i < 1000 && !d.loaded; i++) Thread.sleep(5);
        h.sweepWord("zebra");
        assertEquals("zebra", h.text().toLowerCase());
    }

    /**
     * Landscape puts the editor in fullscreen, where the editor's completions fill the bar.
     * Picking "help" replaces the word being typed, "he".
     */
    @Test
    @Config(qualifiers = "land")
    public void editorCompletionsInFullscreen() {
        ImeHarness h = on("keyboard_en");
        h.type("x he");
        h.ime.onDisplayCompletions(new CompletionInfo[] { new CompletionInfo(1, 0, "hello"), new CompletionInfo(2, 1, "help") });
        assertTrue(h.candidates().containsAll(java.util.Arrays.asList("hello", "help")));
        pick(h, "help");
        assertEquals("X help", h.text());
    }
}
