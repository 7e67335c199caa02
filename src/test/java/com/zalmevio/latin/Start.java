/*
 * Runs as a JUnit test so that Robolectric hosts the keyboard.
 */
package com.zalmevio.latin;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The README's start command: starts the keyboard bound to a text field as Android does, sweeps
 * each word given in -Dwords (a word of one letter is tapped), and prints the field and the
 * candidate bar.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void run() {
        ImeHarness host = new ImeHarness().dismissTips();
        // Words default to "hello world". The field is printed after each word, so the output
        // grows word by word.
        for (String word : System.getProperty("words", "hello world").trim().split("\\s+")) {
            if (word.length() == 1) host.type(word); else host.sweepWord(word);
            System.out.println("swept " + word + " -> field: \"" + host.text() + "\", candidate bar: " + host.candidates());
        }
        System.out.println("field: \"" + host.text() + "\"");
    }
}
