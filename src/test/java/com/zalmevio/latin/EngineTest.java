/*
 * Runs whole word lookups through Engine, with keyboards loaded as in DictTest. engine reads
 * either a given list or the keyboard's bundled dictionary. swept makes one trace through a word's
 * keys on the test keyboard, and first takes the top completion.
 */
package com.zalmevio.latin;

import static org.junit.Assert.*;

import android.content.Context;
import android.inputmethodservice.Keyboard;
import android.view.inputmethod.CompletionInfo;
import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Engine and Matcher: which words a trace gives, in which order. */
@RunWith(RobolectricTestRunner.class)
public class EngineTest {
    final Context ctx = RuntimeEnvironment.getApplication();
    final Keyboard kb = TraceTest.alpha();

    Engine engine(KeyboardConfig kc, String list) throws Exception {
        // A null list selects the keyboard's own dictionary resource.
        return new Engine(ctx, list == null ? ctx.getResources().openRawResource(kc.dictionary)
                : new ByteArrayInputStream(list.getBytes("UTF-8")), kc);
    }

    static String first(CompletionInfo[] c) {
        return c[0].getText().toString();
    }

    List<Trace> swept(String word) {
        return Arrays.asList(TraceTest.sweep(kb, word, 1000));
    }

    @Test
    public void cleanTraceRanksFirst() throws Exception {
        KeyboardConfig en = DictTest.kc("en");
        Engine e = engine(en, null);
        for (String w : new String[] { "the", "water", "hello", "world", "keyboard", "time", "home", "some" }) {
            assertEquals(w, first(e.analyze(swept(w), en, false)));
        }
        e.clean();
        // After clean the engine has no words, and analyze gives null.
        assertNull(e.analyze(swept("the"), en, false));
    }

    @Test
    public void rankOrderBreaksTies() throws Exception {
        KeyboardConfig de = DictTest.kc("de");
        // Both words map to the key bytes uber, so they fit the trace alike; the one earlier in
        // the list, with the lower rank index, comes first.
        assertEquals("über", first(engine(de, "über\nuber\n").analyze(swept("uber"), de, false)));
        assertEquals("uber", first(engine(de, "uber\nüber\n").analyze(swept("uber"), de, false)));
    }

    String corrected(Engine e, String typed) throws Exception {
        List<Trace> taps = new ArrayList<Trace>();
        // One trace per letter, with the third argument rising by 200 per letter, so the letters
        // arrive as separate taps in order.
        for (int i = 0; i < typed.length(); i++) taps.add(TraceTest.sweep(kb, typed.substring(i, i + 1), 1000 + 200 * i));
        return first(e.correct(taps, DictTest.kc("en"), kb, typed, ""));
    }

    @Test
    public void correctsTaps() throws Exception {
        Engine e = engine(DictTest.kc("en"), null);
        assertEquals("hello", corrected(e, "helo"));
        assertEquals("the", corrected(e, "tge"));
        assertEquals("water", corrected(e, "water"));
        // Keys hit exactly outweigh a more frequent word one key away.
        assertEquals("tge", corrected(engine(DictTest.kc("en"), "the\ntge\n"), "tge"));
    }
}
