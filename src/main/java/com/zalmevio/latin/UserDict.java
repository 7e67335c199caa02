/*
 * Loads words from the system user dictionary into this dictionary on a background thread started
 * by the constructor. The static read method queries the content provider, keeps the words whose
 * locale matches or that start with a capital, and joins them one per line while counting them in
 * mLength. The thread then passes that text and the count to readDictionary and stores its result
 * in loaded. Writing words is accepted but has no effect, since write only calls an empty addWord.
 */
package com.zalmevio.latin;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.provider.UserDictionary;

import java.io.IOException;
import java.io.StringReader;
import java.lang.ref.WeakReference;

public class UserDict extends Dict {
    private WeakReference<Context> mContext;
    /**
     * Number of words gathered by the last read, which is then handed to readDictionary as the
     * word count.
     */
    private int mLength;

    public UserDict(Context context, final KeyboardConfig config)
    {
        super(config);
        mContext = new WeakReference<Context>(context);
        // The loader thread holds this dictionary only weakly and stops early if it has already
        // been collected.
        final WeakReference<UserDict> weakDict = new WeakReference<UserDict>(this);

        new Thread(new Runnable() {
            @Override
                public void run()
            {
                try {
                    String words;
                    if (weakDict == null)
                        return;
                    UserDict dict = weakDict.get();
                    if (dict == null)
                        return;

                    // Must run before the next lines: read fills mLength, which readDictionary
                    // receives together with the total character count.
                    words = read(config.code, dict);
                    if (words != null) {
                        StringReader reader = new StringReader
                            (words);
                        loaded = readDictionary(reader, config, mLength, words.length());
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }}).start();
    }

    /**
     * Static and synchronized, so loads from all instances run one at a time and never interleave
     * on the cursor.
     */
    public static synchronized String read(String locale, UserDict dict)
    {
        String words = null;

        Context context = Utils.getContext(dict.mContext);
        if (context == null)
            return null;

        Cursor c;
		try {
			// Fetches every word with no selection; the locale filtering is done row by row below.
			c = context.getContentResolver().query(UserDictionary.Words.CONTENT_URI, new String[]{ "word", "locale"}, null, null, null);
			if (c == null)
				return null;
		} catch (SQLiteException sqe) {
			sqe.printStackTrace();
			return null;
		}

		try {
			int wordC = c.getColumnIndex("word");
			int localeC = c.getColumnIndex("locale");
			StringBuilder b = new StringBuilder();
			dict.mLength = 0;
			// Checking stop on every row lets a load be abandoned partway through a large
			// dictionary.
			while (!dict.stop && c.moveToNext()) {
				String word = c.getString(wordC);
				String wordLocale = c.getString(localeC);
				// Keeps a word when its locale begins with the requested one, so "en" accepts
				// "en_US", or when the word starts with a capital, whatever its locale.
				if (word != null && wordLocale != null && 
					(wordLocale.startsWith(locale) || Character.isUpperCase(word.charAt(0)))) {
					// A newline separates words in the output, so any embedded newline becomes a
					// carriage return to keep one word per line.
					if (word.indexOf('\n') >= 0)
						word = word.replace('\n', '\r');
					b.append(word).append('\n');
					++dict.mLength;
				}
			}
			words = b.toString();
		} finally {
			// Closed in finally so the cursor is released even when reading a row throws.
			c.close();
		}

        return words;
    }

    /**
     * Resolves the context first; nothing happens when it has been cleared.
     */
    public void write(String word, String locale)
    {
        Context c = Utils.getContext(mContext);
        if (c != null)
            addWord(c, word, 1, locale);
    }

    // Does nothing: words are not written to the system user dictionary.
    @SuppressWarnings("unused")
    private static void addWord(Context context, String word, int freq, String locale)
	{
    }
}
