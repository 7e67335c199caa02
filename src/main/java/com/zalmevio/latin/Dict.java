/*
 * Loads a word list, one word per line, into flat arrays: the words as written go into one char
 * array, and their key characters go into one byte array with a separator after each word. Each
 * array has an offset table whose last entry marks the end, and the keyboard's map passed to the
 * constructor decides each word's key characters through mapWord. Setting stop abandons a load.
 * clean empties every array, so length() then returns 0.
 */
package com.zalmevio.latin;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.Arrays;

/**
 * A word list, most frequent word first, so a word's index is its rank. Each word is kept as
 * written and as the key characters that type it (mWordsN), which the traces are matched against.
 */
public class Dict {

	/**
	 * Ends every word in mWordsN; never a key character.
	 */
	private static final byte SEPARATOR = 0;

	/**
	 * Characters a mapped letter may become; a mapped value outside this set is dropped.
	 */
	private static final String KEYS = ";,.qwertyuiopasdfghjklzxcvbnm";

	public boolean loaded = false;
	public boolean stop = false;

	public byte[] mWordsN;
	/**
	 * Offset of each word's key bytes in mWordsN, plus one closing entry equal to mWordsN's
	 * length, so word i spans mIndexN[i] to mIndexN[i + 1] - 1, with the separator last.
	 */
	public int[] mIndexN;
	public byte[] mStartsN;
	public byte[] mEndsN;

	private char[] mChars;
	private int[] mIndex;
	private int mCount = 0;
	/**
	 * A character c in [mOffset, mOffset + mMap.length) maps to mMap[c - mOffset], read unsigned.
	 */
	private byte[] mMap;
	private int mOffset;

	public Dict(KeyboardConfig kc) {
		mMap = kc.map;
		mOffset = kc.offset;
	}

	public Dict(InputStream is, KeyboardConfig kc) throws IOException {
		this(kc);
		Reader reader = new InputStreamReader(is, kc.encoding);
		try {
			loaded = readDictionary(reader, kc, kc.length, kc.size);
		} finally {
			reader.close();
		}
	}

	/**
	 * Reads one word a line; length and size (words and characters) size the arrays, which grow
	 * when the list holds more. Returns false when stop was set before the end.
	 */
	public boolean readDictionary(Reader reader, KeyboardConfig kc, int length, int size) throws IOException {
		BufferedReader in = new BufferedReader(reader);
		// At least 16 slots even for a zero hint. Key bytes never outnumber a line's characters,
		// and each word adds one separator, so chars plus index slots cover the hinted list.
		char[] chars = new char[Math.max(size, 16)];
		int[] index = new int[Math.max(length, 16) + 1];
		byte[] words = new byte[chars.length + index.length];
		int[] indexN = new int[index.length];
		byte[] starts = new byte[index.length];
		byte[] ends = new byte[index.length];
		int count = 0;
		int nchars = 0;
		int nbytes = 0;
		String line;
		while ((line = in.readLine()) != null) {
			// Checked on every line, so a load can end midway and leave the fields with their old
			// arrays.
			if (stop) return false;
			if (line.length() == 0) continue;
			String mapped = mapWord(line);
			// Two free slots are kept: one for this word and one for the closing offset written
			// after the loop.
			if (count + 2 > index.length) {
				int n = index.length * 2;
				index = Arrays.copyOf(index, n);
				indexN = Arrays.copyOf(indexN, n);
				starts = Arrays.copyOf(starts, n);
				ends = Arrays.copyOf(ends, n);
			}
			if (nchars + line.length() > chars.length) {
				chars = Arrays.copyOf(chars, 2 * (nchars + line.length()));
			}
			if (nbytes + mapped.length() + 1 > words.length) {
				words = Arrays.copyOf(words, 2 * (nbytes + mapped.length() + 1));
			}
			index[count] = nchars;
			line.getChars(0, line.length(), chars, nchars);
			nchars += line.length();
			indexN[count] = nbytes;
			for (int i = 0; i < mapped.length(); i++) {
				words[nbytes++] = (byte)mapped.charAt(i);
			}
			words[nbytes++] = SEPARATOR;
			// A word that maps to nothing, such as one of only digits, gets SEPARATOR at both
			// ends.
			starts[count] = mapped.length() == 0 ? SEPARATOR : (byte)mapped.charAt(0);
			ends[count] = mapped.length() == 0 ? SEPARATOR : (byte)mapped.charAt(mapped.length() - 1);
			count++;
		}
		if (stop) return false;
		index[count] = nchars;
		indexN[count] = nbytes;
		mChars = Utils.compact(chars, nchars);
		mIndex = Utils.compact(index, count + 1);
		mWordsN = Utils.compact(words, nbytes);
		mIndexN = Utils.compact(indexN, count + 1);
		mStartsN = Utils.compact(starts, count);
		mEndsN = Utils.compact(ends, count);
		mCount = count;
		return true;
	}

	/**
	 * The key characters of a word, lower case: a letter in the keyboard's map becomes its key,
	 * a letter a to z stays, and any other character has no key and is dropped ("" for none).
	 */
	public String mapWord(String word) {
		// Lowering first lets a capital map as its small letter, so Über is handled as über.
		String lower = word.toLowerCase();
		StringBuilder sb = new StringBuilder(lower.length());
		for (int i = 0; i < lower.length(); i++) {
			char c = lower.charAt(i);
			// Inside the map's range the table decides alone: even a to z is kept only if the
			// table sends it to a key.
			if (mMap != null && c >= mOffset && c < mOffset + mMap.length) {
				c = (char)(mMap[c - mOffset] & 0xff);
				if (KEYS.indexOf(c) >= 0) sb.append(c);
			} else if (c >= 'a' && c <= 'z') {
				sb.append(c);
			}
		}
		return sb.toString();
	}

	public void clean() {
		stop = true;
		mChars = null;
		mIndex = null;
		mWordsN = null;
		mIndexN = null;
		mStartsN = null;
		mEndsN = null;
		mCount = 0;
	}

	public int length() {
		return mCount;
	}

	public String word(int i) {
		// The closing entry in mIndex lets this work for the last word too.
		return new String(mChars, mIndex[i], mIndex[i + 1] - mIndex[i]);
	}
}
