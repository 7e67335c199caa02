/*
 * Builds Trace objects from made-up touch paths on the QWERTY letter keyboard and checks which
 * keys a path passes, which become landmarks, and how a tap differs from a sweep. sweep calls
 * acquire for each point and then endTrace, in the order a touch would. The tests then read
 * mKeyString, mLandmarkString and getKeys.
 */
package com.zalmevio.latin;

import static org.junit.Assert.*;

import android.inputmethodservice.Keyboard;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Trace: the keys a touch passes and its landmarks (corners and ends). */
@RunWith(RobolectricTestRunner.class)
public class TraceTest {
    /**
     * A fresh keyboard from the qwerty alpha layout each call, so no trace shares key state with
     * another.
     */
    static Keyboard alpha() {
        return new LatinKeyboard(RuntimeEnvironment.getApplication(), R.xml.kbd_qwerty_alpha);
    }

    /** A trace from time through the centres of the keys labelled with word's letters, a point every 4 px, 5 ms apart. */
    static Trace sweep(Keyboard kb, String word, long time) {
        Trace t = new Trace(0, time, kb, false, false);
        float[] a = null;
        for (char c : word.toCharArray()) {
            Keyboard.Key k = t.getCharKey(c);
            float[] b = { k.x + k.width / 2f, k.y + k.height / 2f };
            // The first letter gets one point. Each later letter gets the distance from the
            // previous centre divided by 4, rounded down, and at least 1. For example, centres 30
            // px apart give 7 points about 4.3 px apart, lasting 35 ms.
            int steps = a == null ? 1 : Math.max(1, (int) (Math.hypot(b[0] - a[0], b[1] - a[1]) / 4));
            for (int s = 1; s <= steps; s++, time += 5) {
                // f reaches 1 at s == steps, so the last point of each segment lands exactly on
                // the key centre.
                float f = a == null ? 1 : (float) s / steps;
                t.acquire(a == null ? b[0] : a[0] + (b[0] - a[0]) * f, a == null ? b[1] : a[1] + (b[1] - a[1]) * f, time, false);
            }
            a = b;
        }
        t.endTrace(time, false, false);
        return t;
    }

    @Test
    public void sweepKeysAndCornerLandmarks() {
        Trace t = sweep(alpha(), "water", 1000);
        assertTrue(t.isSweep());
        // The key string may hold keys passed between letters, but the letters must appear in
        // order.
        assertTrue(t.mKeyString, t.mKeyString.matches("w.*a.*t.*e.*r"));
        assertEquals("water", t.mLandmarkString.replace(" ", ""));
        assertFalse(t.isSweepFunction());
        // Each landmark lies on its own key, whatever function key shares its label ('m': delete, enter).
        t = sweep(alpha(), "time", 1000);
        assertEquals("time", t.mLandmarkString.replace(" ", ""));
        for (Trace.TraceKey k : t.getKeys()) if (k.landmark) assertTrue("" + k.key, k.neighbors.get(k.key) != null && k.neighbors.get(k.key) < .2f);
        // The points lie on whole pixels, so segments have fractions; these add up to the walk-back length, so no corner is lost.
        assertEquals("example", sweep(alpha(), "example", 1000).mLandmarkString.replace(" ", ""));
        // A straight sweep has only its ends as landmarks, and counts as a command sweep.
        t = sweep(alpha(), "qwerty", 1000);
        assertEquals("qwerty", t.mKeyString);
        assertEquals("qy", t.mLandmarkString.replace(" ", ""));
        assertTrue(t.isSweepFunction());
    }

    /**
     * A single point must not count as a sweep and names only its own key.
     */
    @Test
    public void tapIsOneKey() throws Exception {
        Keyboard kb = alpha();
        Trace t = sweep(kb, "g", 1000);
        assertFalse(t.isSweep());
        assertEquals("g", t.mKeyString);
        // A touch that slides just over into the next key is still a tap on the first.
        Keyboard.Key g = t.getCharKey('g');
        t = new Trace(0, 1000, kb, false, false);
        // Two points 8 px apart straddle the right edge of g, 5 ms apart.
        t.acquire(g.x + g.width - 4, g.y + g.height / 2, 1000, false);
        t.acquire(g.x + g.width + 4, g.y + g.height / 2, 1005, false);
        t.endTrace(1010, false, false);
        assertEquals("g", t.mKeyString);
        // A letter typed into a word's context becomes a tap on its key, keeping the letter.
        Dict de = new Dict(KeyboardConfig.getKeyboard(RuntimeEnvironment.getApplication(), "keyboard_de"));
        // 'Ü' maps to the u key and keeps the typed letter as explicit, with a capital start. 'œ'
        // and '1' have no key here, so no trace is made.
        t = Trace.createTraceForKey(1000, kb, 'Ü', de);
        assertEquals("u", t.mKeyString);
        assertEquals('Ü', t.getKeys().get(0).explicit);
        assertTrue(t.isCapitalStart());
        assertNull(Trace.createTraceForKey(1000, kb, 'œ', de));
        assertNull(Trace.createTraceForKey(1000, kb, '1', de));
    }
}
