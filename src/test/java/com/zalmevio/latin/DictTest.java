/*
 * Checks Dict against real keyboard configurations under Robolectric. kc loads a keyboard by its
 * name, and dict builds a list from a string through the stream constructor. The tests compare
 * words, key bytes, and the stop and clean paths.
 */
package com.zalmevio.latin;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.StringReader;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Dict: reading a word list and mapping words to the keys that type them. */
@RunWith(RobolectricTestRunner.class)
public class DictTest {
    static KeyboardConfig kc(String name) throws Exception {
        return KeyboardConfig.getKeyboard(RuntimeEnvironment.getApplication(), "keyboard_" + name);
    }

    static Dict dict(String name, String list) throws Exception {
        return new Dict(new ByteArrayInputStream(list.getBytes("UTF-8")), kc(name));
    }

    @Test
    public void readsListIntoWordsAndKeyBytes() throws Exception {
        // Covers a capital mapped letter, a plain word, and an apostrophe, which has no key and
        // vanishes from the key bytes.
        Dict d = dict("de", "Über\nder\nDon't\n");
        assertTrue(d.loaded);
        assertEquals(3, d.length());
        String[] keys = { "uber", "der", "dont" };
        for (int i = 0; i < 3; i++) {
            assertEquals(new String[] { "Über", "der", "Don't" }[i], d.word(i));
            // Engine matches mWordsN[mIndexN[i] .. mIndexN[i + 1] - 1): the key bytes, then a separator.
            int start = d.mIndexN[i], end = d.mIndexN[i + 1] - 1;
            assertEquals(keys[i], new String(d.mWordsN, start, end - start, "US-ASCII"));
            assertEquals(keys[i].charAt(0), d.mStartsN[i]);
            assertEquals(keys[i].charAt(keys[i].length() - 1), d.mEndsN[i]);
        }
        // The closing offset equals the array's length, so no bytes trail the last separator.
        assertEquals(d.mWordsN.length, d.mIndexN[3]);
    }

    @Test
    public void mapWordUsesTheKeyboardsMap() throws Exception {
        Dict fr = new Dict(kc("fr"));
        // Accented capitals are lowered first, then mapped to plain keys by the French table.
        assertEquals("tresecoleca", fr.mapWord("TrèsÉcoleÇa"));
        assertEquals("strase", new Dict(kc("de")).mapWord("Straße"));
        Dict he = new Dict(kc("he"));
        assertEquals("akuo", he.mapWord("שלום"));
        // A Hebrew letter can map to a punctuation key such as the comma, which KEYS allows.
        assertEquals(",usv", he.mapWord("תודה"));
        // A character with no key is dropped: a letter with no key gives "".
        assertEquals("", new Dict(kc("en")).mapWord("é"));
        assertEquals("ab", fr.mapWord("a÷1b"));
        // Every character below 0x800 must map to ASCII keys only, whatever the tables hold.
        for (char c = 0; c < 0x800; c++) {
            for (char k : he.mapWord("" + c).toCharArray()) assertTrue(k < 128);
            for (char k : fr.mapWord("" + c).toCharArray()) assertTrue(k < 128);
        }
    }

    @Test
    public void stopBeforeTheEndReturnsFalse() throws Exception {
        KeyboardConfig en = kc("en");
        Dict d = new Dict(en);
        d.stop = true;
        // stop is seen on the first line, before any array is replaced.
        assertFalse(d.readDictionary(new StringReader("a\nb\n"), en, 2, 2));
        d = dict("en", "the\nof\n");
        d.clean();
        assertTrue(d.stop);
        assertEquals(0, d.length());
    }
}
