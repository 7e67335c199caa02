/*
 * Turns touch traces into ranked word suggestions by matching them against a main dictionary and
 * an optional user dictionary. Both public entry points pass traces to analyze_, which calls
 * processDict once per loaded dictionary and merges the hits into one sorted set. processResults
 * then applies the prefix limit, capitalization taken from the traces and any explicit key
 * choices, and results2Completions converts the best results to CompletionInfo. correct first
 * prepends synthetic taps for the preceding text and, if nothing matches, retries by splitting at
 * a bottom-row key hit low; analyze2 retries by splitting an early double tap. mForceLower is set
 * at the start of each public call, and the public wordFound holds the outcome of the latest
 * analyze_ call.
 */
package com.zalmevio.latin;

import android.content.Context;
import android.inputmethodservice.Keyboard;
import android.view.inputmethod.CompletionInfo;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeSet;

public class Engine {

	/**
	 * Cap on the results kept by processResults and on the completions built by
	 * results2Completions.
	 */
	private static final int MAX_COMPLETIONS = 16;	
	/**
	 * Limits each side of a split to its top 3 results, so a split adds at most 9 combined words;
	 * it also caps how many prefixed results processResults considers.
	 */
	private static final int MAX_COMBOS = 3;

	private enum Capital {
		None,
		First,
		All
	}
	
	/**
	 * Both dictionaries are nulled by clean; after that analyze_ and correct_ return null and no
	 * completions are produced.
	 */
	private Dict mDict = null;
	private UserDict mUserDict = null;
	/**
	 * Set from the force flag of analyze and cleared by correct; when true, processResults
	 * lowercases every word instead of using the trace capitalization.
	 */
	private boolean mForceLower = false;
	/**
	 * Reset by every analyze_ call and set to the first dictionary word equal to matchingWord
	 * ignoring case; it stays null when matchingWord is null, as on the analyze path.
	 */
	public String wordFound = null;
	
	Engine(Context ctx, InputStream is, KeyboardConfig kc) throws IOException {
		
		mDict = new Dict(is, kc);
		mUserDict = new UserDict(ctx, kc);
		
	}
	
	public void addWord(Context ctx, KeyboardConfig kc, String word) {
	}
	
	/**
	 * Replaces the user dictionary with one built for the given keyboard; the main dictionary is
	 * left as it is.
	 */
	public void updateUserDictionary(Context ctx, KeyboardConfig kc) {
		
		mUserDict = new UserDict(ctx, kc);
		
	}
	
	public void clean() {
		if (mDict != null) {
			mDict.clean();
			mDict = null;
		}		

		if (mUserDict != null) {
			mUserDict.clean();
			mUserDict = null;
		}		
	}

	/**
	 * None for an empty list or when the first trace does not start capitalized, All only when
	 * every trace also ends capitalized, otherwise First.
	 */
	private Capital getCapitalization(List<Trace> traces) {
		
		Capital val = Capital.None;
		
		if (traces.size() == 0) return val;

		Trace t = traces.get(0);
		
		if (!t.isCapitalStart()) return val;
		
	    for (Trace t2 : traces) {
	    	if (!t2.isCapitalEnd()) {
	    		return Capital.First;
	    	}
		}
	    
	    return Capital.All;
		
	}
	
	/**
	 * Maps letter position to an explicitly chosen character for the leading run of single-key
	 * traces: the scan stops at the first multi-key trace, invalidated traces are skipped without
	 * taking a position, and only nonzero explicit characters are stored. For taps a, explicit
	 * 'é', then a sweep, the result is {1: 'é'}. An empty map becomes null, and processResults
	 * skips the check on null.
	 */
	private Map<Integer, Character> getExplicitKeys(List<Trace> traces) {

		Map<Integer, Character> keys = new HashMap<Integer, Character>();
		
		int k = 0;
		
		for (Trace t : traces) {
			
			if (t.getKeys().size() > 1) break;
			if (t.invalidated()) continue;

			char ch = t.getKeys().get(0).explicit;
			
			if (ch != 0) {
				keys.put(k, ch);
			}
			k++;
			
		}

		if (keys.size() == 0) keys = null;
		
		return keys;
		
	}
	
	/**
	 * Clears mForceLower first so capitalization follows the traces even after a forced analyze
	 * call.
	 */
	public CompletionInfo[] correct(List<Trace> traces, 
									KeyboardConfig kc, 
									Keyboard kb, 
									String word, 
									String ctx) {
		
		mForceLower = false;
		
		SortedSet<Result> results = correct_(traces, kc, kb, word, ctx);
		
		return results2Completions(results);
		
	}

	/**
	 * Returns null when the main dictionary is missing, not loaded or stopped, or when there are
	 * no traces. The caller's traces list is modified: taps for ctx are inserted at its front.
	 */
	private SortedSet<Result> correct_(List<Trace> traces, 
									KeyboardConfig kc, 
									Keyboard kb, 
									String word, 
									String ctx) {
		
		SortedSet<Result> results = null;

		if (mDict == null || !mDict.loaded || mDict.stop || traces.size() == 0) {
			return results;
		}
		
		long startTime = traces.get(0).getStartTime();
		
		// Prepend synthetic key taps for the text already typed before the word
		for (int i = ctx.length() - 1; i >= 0; i--) {
			
			char ch = ctx.charAt(i);
			// Walking ctx backwards and inserting each tap at index 0 leaves the taps in text
			// order; for ctx "ab" the taps are timed at start minus 1000 and start minus 990, both
			// before the first real trace.
			long time = startTime - 1000 + i * 10;	
			Trace t = Trace.createTraceForKey(time, kb, ch, mDict);
			
			// Characters for which no key trace can be built are left out.
			if (t != null) {
				traces.add(0, t);							
			}
			
		}
		
		// Passing word as matchingWord lets processDict set wordFound; prefix splitting is off
		// here.
		results = analyze_(traces, kc, word, false);
		results = processResults(results, traces);
		
		if (results == null) {
			results = new TreeSet<Result>();
		}
		
		// Any direct match ends the search, so splitting is tried only when nothing matched.
		if (results.size() > 0) {
			results = rescoreResults(results, word);
			return results;
		}
		
		// Position 0 and the synthetic context taps are never split points.
		int startIndex = Math.max(
							1, 
							ctx == null ? 0 : ctx.length());
		
		// No match: try splitting where a bottom-row key was hit low (near the space bar)
		for (int i = startIndex; i < traces.size() - 1; i++) {
			
			Trace t = traces.get(i);
			Trace.TraceKey tk = t.keys[0];
			char ch = tk.key;

			if ("cvbn".indexOf(ch) == -1) continue;
			
			Keyboard.Key key = t.getCharKey(ch);
			// The touch must land in the lowest third of the key: with key.y 300 and height 60,
			// top is 340, so a first path point at y 350 qualifies and y 330 does not. The split
			// must also leave at least one character of word after it.
			int top = key.y + 2 * key.height / 3;
			
			int y = t.getPath().get(0).y;
									
			if (top >= y || i + 1 >= word.length()) continue;
			
			// The trace at i is treated as a space.
			results.addAll(correctSplit(traces, kc, kb, word, i));
			
		}
		
		return results;

	}
	
	/**
	 * Corrects the traces before splitPos and after it as two words with empty context, dropping
	 * the trace and the character at splitPos, and pairs the top results of each half. With empty
	 * context correct_ inserts no taps, so the subList views are not changed; each half may itself
	 * be split again if it has no direct match.
	 */
	public SortedSet<Result> correctSplit(List<Trace> traces, 
											KeyboardConfig kc, 
											Keyboard kb, 
											String word, 
											int splitPos) {

		SortedSet<Result> results = new TreeSet<Result>();
		
		SortedSet<Result> left = correct_(traces.subList(0, splitPos), 
						      				kc, kb, 
						      				word.substring(0, splitPos),
						      				"");
		
		if (left == null || left.size() == 0) {
			return results;
		}
		
		SortedSet<Result> right = correct_(traces.subList(splitPos + 1, traces.size()), 
			      	   					   kc, kb, word.substring(splitPos + 1),
		      				   "");

		if (right == null || right.size() == 0) {
			return results;
		}

		int max = Math.min(left.size(), MAX_COMBOS);
		
		for (Result sL : left) {
			
			if (max-- <= 0) break;
			
			int max2 = Math.min(right.size(), MAX_COMBOS);
			
			for (Result sR : right) {
				
				if (max2-- <= 0) break;
				
				String word1 = sL.word + " " + sR.word;
				// The left score, taken as a fraction of Matcher.BASE_SCORE, scales the right
				// score: a left score equal to BASE_SCORE keeps the right score, half of it halves
				// it. Rank score, index and prefix come from the left word.
				double score1 = (((double)sL.score) / Matcher.BASE_SCORE) * sR.score;
				Result r = new Result((int)score1, sL.rankScore, word1, sL.index, sL.prefix);
				results.add(r);
				
			}
			
		}

		return results;

	}

	
	/**
	 * Returns the index of the first character that is not a letter, or -1 for null or an
	 * all-letter string; "can't" gives 3.
	 */
	private static int findNonLetter(String s) {
	
		if (s == null) return -1;
		
		int len = s.length();
		
		for (int i = 0; i < len; i++) {
			if (!Character.isLetter(s.charAt(i))) {
				return i;
			}
		}
		
		return -1;
		
	}
	
	/**
	 * True when the first two traces are taps, both ending before the third starts, and the third
	 * is either a sweep or a tap that ends after the fourth begins. Fewer than three traces, or
	 * exactly three with a tap third, give false.
	 */
	private boolean canSplitDoubleTap(List<Trace> traces) {
		
		if (traces == null || traces.size() < 3) return false;
		
		Trace t1 = traces.get(0);
		Trace t2 = traces.get(1);

		if (t1.isSweep() || t2.isSweep()) {
			return false;
		}
		
		Trace t3 = traces.get(2);

		if (t1.getEndTime() > t3.getStartTime() || t2.getEndTime() > t3.getStartTime()) {
			return false;
		}
		
		if (t3.isSweep()) return true;
		
		if (traces.size() == 3) return false;
		
		Trace t4 = traces.get(3);

		if (t3.getEndTime() <= t4.getStartTime()) return false;
		
		return true;
		
	}
	
	public CompletionInfo[] analyze(List<Trace> traces, KeyboardConfig kc, boolean force) {

		mForceLower = force;
		
		SortedSet<Result> results0 = analyze2(traces, kc);
		
		SortedSet<Result> results = processResults(results0, traces);
		
		return results2Completions(results);
		
	}
	
	/**
	 * Matches all traces with prefix splitting on. If the traces allow a double-tap split, the
	 * first two traces and the rest are matched separately with prefix splitting off, and up to 3
	 * by 3 pairs are added as "first second", scored as in correctSplit. If either half matches
	 * nothing, only the whole-trace results are returned.
	 */
	public SortedSet<Result> analyze2(List<Trace> traces, KeyboardConfig kc) {

		boolean split = true;
		
		SortedSet<Result> results = analyze_(traces, kc, null, split);	
		
		split = false;
		
		if (!canSplitDoubleTap(traces)) return results;
			
		SortedSet<Result> r1 = analyze_(traces.subList(0, 2), kc, null, split);
		
		if (r1 == null || r1.size() == 0) {
			return results;
		}
		
		SortedSet<Result> r2 = analyze_(traces.subList(2, traces.size()), kc, null, split);
		
		if (r2 == null || r2.size() == 0) {
			return results;
		}

		if (results == null) {
			results = new TreeSet<Result>();
		}
		
		int max1 = Math.min(r1.size(), MAX_COMBOS);
		
		for (Result s1 : r1) {
			
			if (max1-- <= 0) break;
			
			int max2 = Math.min(r2.size(), MAX_COMBOS);
			
			for (Result s2 : r2) {
				
				if (max2-- <= 0) break;
				
				String word1 = s1.word + " " + s2.word;
				double score1 = (((double)s1.score) / Matcher.BASE_SCORE) * s2.score;
				Result r = new Result((int)score1, s1.rankScore, word1, s1.index, s1.prefix);
				results.add(r);
				
			}
			
		}
		
		return results;
		
	}


	
	/**
	 * The main dictionary passes offset 0 and the user dictionary 1000 to matchWord, and both sets
	 * of hits go into one sorted set. If the main dictionary is unavailable the result is null and
	 * the user dictionary is not tried.
	 */
	public SortedSet<Result> analyze_(List<Trace> traces, KeyboardConfig kc, String matchingWord, boolean split) {
		
		wordFound = null;
		
		SortedSet<Result> results = null;
		
		if (mDict != null && mDict.loaded && !mDict.stop) {
			
			if (traces.size() != 0) {
			
				results = processDict(mDict, traces, kc, 0, matchingWord, split);
				
				if (mUserDict != null && mUserDict.loaded && !mUserDict.stop) {
					results.addAll(
							processDict(mUserDict, 
									traces, kc, 1000, matchingWord, split));
				}
				
			}
			
		}
		
		return results;
		
	}
	
	
	/**
	 * Walks the results best first and rewrites each word in place: the prefix is prepended, then
	 * case is forced lower or set from the traces. With explicit keys, a word whose lowercased
	 * letter at any recorded position differs from the recorded character is dropped. Stops once
	 * MAX_COMPLETIONS are kept.
	 */
	private SortedSet<Result> processResults(SortedSet<Result> results, List<Trace> traces) {

		if (results == null) return null;
		
		Map<Integer, Character> explicitKeys = getExplicitKeys(traces);
		
		Capital capital = getCapitalization(traces);
		
		SortedSet<Result> kept = new TreeSet<Result>();
		
		int prefixedCount = 0;
		
		for (Result r : results) {

			if (kept.size() >= MAX_COMPLETIONS) {
				return kept;
			}
			
			String word = r.word;
			
			if (r.prefix.length() > 0) {
				// The count rises for every prefixed result seen, so with MAX_COMBOS 3 the fourth
				// and later prefixed results are skipped.
				if (prefixedCount++ >= MAX_COMBOS) {
					continue;
				}
				word = r.prefix + word;
			}
			
			if (mForceLower) {
				word = word.toLowerCase(); 
			} else {
				if (capital == Capital.All) {
					word = word.toUpperCase();
				} else if (capital == Capital.First) {
					word = word.substring(0, 1).toUpperCase() +
						   word.substring(1);
				}
			}
			
			r.word = word;
			
			if (explicitKeys != null) {
				boolean mismatch = false;
				for (int i : explicitKeys.keySet()) {
					char ch = Character.toLowerCase(word.charAt(i));
					char ch2 = explicitKeys.get(i);
					if (ch != ch2) {
						mismatch = true;
						break;
					}
				}
				if (mismatch) continue;
			}

			

			kept.add(r);
			
		}
		
		return kept;
		
	}
	
	/**
	 * If the typed word has a non-letter, results whose first non-letter differs in position or
	 * character have their score divided by 1000: typing "don't" keeps "don't" but divides "dont".
	 * Otherwise the first two all-letter results of the typed length are boosted tenfold.
	 * Rebuilding into a new set reorders by the changed scores, and at most 51 results are
	 * returned.
	 */
	private SortedSet<Result> rescoreResults(SortedSet<Result> results, String matchingWord) {

		if (results == null) return null;
				
		SortedSet<Result> kept = new TreeSet<Result>();
		
		int boostsLeft = 2;
		
		int nonLetterPos = findNonLetter(matchingWord);
		int typedSize = matchingWord.length();
		
		char nonLetter = 0;
		
		if (nonLetterPos >= 0) {
			nonLetter = matchingWord.charAt(nonLetterPos);
		}
		
		for (Result r : results) {

			nonLetterPos = findNonLetter(matchingWord);
			
			int resultNonLetterPos = nonLetterPos;
			
			if (nonLetterPos >= 0) {
				resultNonLetterPos = findNonLetter(r.word);
				if (nonLetterPos != resultNonLetterPos || nonLetter != r.word.charAt(resultNonLetterPos)) {
					r.score /= 1000;
				}
			} else {
				if (boostsLeft > 0 && typedSize == r.word.length()) {
					resultNonLetterPos = findNonLetter(r.word);
					if (resultNonLetterPos < 0) {
						boostsLeft--;
						r.score *= 10;
					}
				}
			}
			
			kept.add(r);
			
			if (kept.size() > 50) return kept;
			
		}
		
		return kept;
		
	}	
	
	/**
	 * Builds up to MAX_COMPLETIONS entries with the dictionary index as id and the list position
	 * as position; returns null rather than an empty array when there is nothing to show.
	 */
	private  CompletionInfo[] results2Completions(SortedSet<Result> results) {
		
		CompletionInfo[] completions = null;
		
		if (results == null || results.size() == 0) return completions;
		
		List<CompletionInfo> completionsTemp = new ArrayList<CompletionInfo>();
		
		for (Result r : results) {
			if (completionsTemp.size() >= MAX_COMPLETIONS) {
				break;
			}
			completionsTemp.add(new CompletionInfo(r.index, 
					completionsTemp.size(), r.word));
		}
		
		if (completionsTemp.size() != 0) {
			completions = completionsTemp.toArray(new CompletionInfo[completionsTemp.size()]);
		}
		
		return completions;
		
	}
	
	/**
	 * Orders by higher score first, then lower dictionary index, then word alphabetically; a
	 * TreeSet treats results equal on all three as one entry.
	 */
	public static class Result implements Comparable<Result> {

		public int score;
		/**
		 * Position of the word in the dictionary it came from, without the user dictionary offset.
		 */
		public int index;
		public int rankScore;
		public String word;
		/**
		 * Text prepended to word by processResults; empty for plain matches.
		 */
		public String prefix;
		
		public Result(int score, int rankScore, String word, int index, String prefix) {
			this.score = score;
			this.rankScore = rankScore;
			this.index = index;
			this.word = word;
			this.prefix = prefix;
		}
		
		
		@Override
		public int compareTo(Result other) {
			
			if (score != other.score) {
				return other.score - score;
			}
			
			if (index != other.index) {
				return index - other.index;
			}
			
			return word.compareTo(other.word);
			
		}
		
	}

	/**
	 * Scans every word of dict: the matcher's key entries at starts[i] and ends[i] must be flagged
	 * as start and end before matchWord scores the word's byte range mIndexN[i] to mIndexN[i+1]-1.
	 * A second matcher, built when the first tap is a prefix key, scores the remaining traces
	 * against the same word and tags hits with the prefix. The scan stops once more than 200
	 * results are collected.
	 */
	private SortedSet<Result> processDict(Dict dict,  
			List<Trace> traces, 
			KeyboardConfig kc,
			int offset,
			final String matchingWord,
			boolean split
			) {

		SortedSet<Result> results = new TreeSet<Result>();
		Matcher matcher = new Matcher(traces);
		Matcher matcher2 = null;
		String prefix = "";

		// A separate first tap on a prefix key also matches the rest as a prefixed word
		if (split && traces.size() > 1) {
			Trace t1 = traces.get(0);
			Trace t2 = traces.get(1);
			List<Trace.TraceKey> keys1 = traces.get(0).getKeys();
			// A prefix applies only when the first trace is a single key released before the
			// second trace begins; an explicit character takes precedence over the key under the
			// touch.
			if (keys1.size() == 1 && t1.getEndTime() < t2.getStartTime()) {
				Trace.TraceKey tk = keys1.get(0);
				char ch;
				if (tk.explicit == 0) {
					ch = tk.key;
				} else {
					ch = tk.explicit;
				}
				if (kc.prefix.containsKey(ch)) {
					prefix = kc.prefix.get(ch);
					matcher2 = new Matcher(traces.subList(1, traces.size()));
				}
			}
		}
		
		int words = dict.length();
		byte[] chars = dict.mWordsN;
		byte[] starts = dict.mStartsN;
		byte[] ends = dict.mEndsN;

		int startIndex;
		int endIndex;

		for (int i =0; i < words; i++) {
			
			if (matcher.mKeys[starts[i]].isStart && matcher.mKeys[ends[i]].isEnd) {
				
				startIndex = dict.mIndexN[i];
				endIndex = dict.mIndexN[i + 1] - 1;

				int score = matcher.matchWord(chars, startIndex, endIndex, i + offset);
				
				if (score != Matcher.NO_MATCH) {
					String word = dict.word(i);
					results.add(new Result(score, 0, word, i, ""));				
					
					if (wordFound == null && matchingWord != null && 
					    matchingWord.equalsIgnoreCase(word)) {
						wordFound = word;
					}
					
					if (results.size() > 200) break;
				}
			}
			
			if (matcher2 != null) {
				if (matcher2.mKeys[starts[i]].isStart && matcher2.mKeys[ends[i]].isEnd) {
					
					startIndex = dict.mIndexN[i];
					endIndex = dict.mIndexN[i + 1] - 1;

					int score = matcher2.matchWord(chars, startIndex, endIndex, i + offset);
					
					if (score != Matcher.NO_MATCH) {
						String word = dict.word(i);
						results.add(new Result(score, 0, word, i, prefix));				

						if (wordFound == null && matchingWord != null && 
								    matchingWord.equalsIgnoreCase(word)) {
								wordFound = word;
							}
						
						if (results.size() > 200) break;
					}
				}			
			}
			
		}
		
		matcher.logCounters();

		if (matcher2 != null) {
			matcher2.logCounters();
		}
		
		return results;
		
	}
	
}
