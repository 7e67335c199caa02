/*
 * Scores how well a candidate word fits a set of touch traces. The constructor sorts the traces by
 * start time and derives per-character MetaKey data: which characters lie near any trace key, near
 * the first key of the earliest trace, near the last keys of late traces, and which landmark keys
 * each character can reach. matchWord first rejects words through cheap cover and landmark
 * filters, then calls the recursive match3, which assigns each letter to a key of some trace and
 * keeps the path with the lowest summed neighbor distance in the mDists, mTags and mTKeys rows.
 * The score then combines that distance, the match length, getLengthRatio, the rank and isOrdered,
 * all of which read row 0 left by the last match3 call.
 */
package com.zalmevio.latin;

import android.graphics.Point;

import com.zalmevio.latin.Trace.TraceKey;

import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class Matcher {
	private static final int WORD_LENGTH_MAX = 32;
	private static final int ASCII_SIZE = 256;
	public static final float NO_MATCH_F = 1024.0f;
	public static final int NO_MATCH = -1000000;
	public static final int BASE_SCORE = 100000000; // 1E8
	
	// filters
	public int filter_start_counter;
	private int filter_end_counter;
	private int filter_cover0_counter;
	private int filter_landmarks0_counter;
	private int filter_match_counter;
	
	private static final char[] QWERTY = ";,.qwertyuiopasdfghjklzxcvbnm".toCharArray();
	
	public MetaKey[] mKeys;
	
	/**
	 * Result rows, one of WORD_LENGTH_MAX entries per recursion level; row 0 holds the best path
	 * of the whole word after match3 returns, and mLens[level] is how many entries that level's
	 * row holds.
	 */
	public float[] mDists = new float[WORD_LENGTH_MAX * WORD_LENGTH_MAX];
	public int[] mTags = new int[WORD_LENGTH_MAX * WORD_LENGTH_MAX];
	public int[] mTKeys = new int[WORD_LENGTH_MAX * WORD_LENGTH_MAX];
	public int[] mLens = new int[WORD_LENGTH_MAX];
	/**
	 * One preallocated stack per recursion level, so match3 copies into the next level's stack
	 * instead of allocating while it searches.
	 */
	private Stack[] mStack = new Stack[WORD_LENGTH_MAX];
	private Set<Character> mLandmarks;
	/**
	 * Scratch set reused by matchWord's landmark filter; it is emptied after each use by walking
	 * mLandmarkList rather than clearing all 256 slots.
	 */
	private boolean[] mLandmarkTable = new boolean[ASCII_SIZE];
	private char[] mLandmarkList = new char[ASCII_SIZE];
	private int mLandmarkCount = 0;
	private Trace[] mTraces;
	
	/**
	 * Per-character facts. Only characters built with the three-argument constructor are cover
	 * keys and own a landmark table; all others are plain placeholders that fail the cover filter.
	 */
	public static class MetaKey {
		public char key;
		public boolean isStart = false;
		public boolean isEnd  = false;
		public boolean isCover = false;
		
		public char[] landmarks;
		public boolean[] landmark_table;
		
		MetaKey(char key) {
			this.key = key;
		}
		
		MetaKey(char key, boolean isStart, boolean isEnd) {
			this.key = key;
			this.isStart = isStart;
			this.isEnd = isEnd;
			this.isCover = true;
			initTables();
		}
		
		public void initTables() {
			landmark_table = new boolean[ASCII_SIZE];
			for(int i=0; i<ASCII_SIZE; i++) {
				landmark_table[i] = false;
			}
		}
		
		/**
		 * Turns the boolean table into a list of the characters set in it, in ascending code
		 * order, sized by counting the true entries first.
		 */
		public void computeTables() {
			landmarks = new char[Utils.countTrueValues(landmark_table)];
			for(int i=0, j=0; i<landmark_table.length; i++) {
				if(landmark_table[i]) {
					landmarks[j++] = (char) i;
				}
			}
		}
	}
	
	/**
	 * Active traces of one search state: each slot holds a trace, the index of its key matched so
	 * far and the last letter put on it; entries stay in the order they were appended.
	 */
	private static class Stack {
		public Trace[] traces = new Trace[WORD_LENGTH_MAX];
		public int[] indexes = new int[WORD_LENGTH_MAX];
		public byte[] chars = new byte[WORD_LENGTH_MAX];
		public int size = 0;
		
		public void copyFrom(Stack stack) {
			this.size = stack.size;
			for(int i=0; i<this.size; i++) {
				traces[i] = stack.traces[i];
				indexes[i] = stack.indexes[i];
				chars[i] = stack.chars[i];
			}
		}
		
		public void remove(int pos) {
			for(int i=pos; i+1<size; i++) {
				traces[i] = traces[i+1];
				indexes[i] = indexes[i+1];
				chars[i] = chars[i+1];
			}
			this.size--;
		}
		
		public void append(Trace trace, int index, byte c) {
			traces[size] = trace;
			indexes[size] = index;
			chars[size] = c;
			size++;
		}
	}
	
	private static class TraceComparator implements Comparator<Trace> {
		public int compare(Trace a, Trace b) {
			return (int) (a.getStartTime() - b.getStartTime());
		}
	}
	
	/**
	 * The stacks must exist before prepareData, and prepareData sorts the caller's list in place.
	 */
	Matcher(List<Trace> traces) {
		Arrays.fill(mLandmarkTable, false);
		for(int i=0; i<mStack.length; i++) {
			mStack[i] = new Stack();
		}
		prepareData(traces);
	}
	
	public void logCounters() {
	}
	

	/**
	 * word[begin..end) is the candidate. The first filter requires every interior letter (not the
	 * first or last) to be a cover key. The second collects the distinct landmark characters
	 * reachable from all letters and rejects when that count is smaller than the number of
	 * landmark keys in the traces.
	 */
	public int matchWord(byte[] word, int begin, int end, int rank) {
		filter_end_counter++;
		
		for(int i=begin+1; i<end-1; i++) {
			if(!mKeys[word[i]].isCover) {
				return NO_MATCH;
			}
		}
		
		filter_cover0_counter++;
		
		// Landmark frequency filter
		for(int i=begin; i<end; i++) {
			for(char letter : mKeys[word[i]].landmarks) {
				if(!mLandmarkTable[letter]) {
					mLandmarkTable[letter] = true;
					mLandmarkList[mLandmarkCount++] = letter; 
				}
			}
		}
		for(int i=0; i<mLandmarkCount; i++) {
			mLandmarkTable[mLandmarkList[i]] = false;
		}
		
		if(mLandmarkCount < mLandmarks.size()) {
			mLandmarkCount = 0;
			return NO_MATCH;
		}
		mLandmarkCount = 0;
				
		filter_landmarks0_counter++;
		
		// Level 0 starts with no active traces; match3 fills deeper stacks from it.
		mStack[0].size = 0; 
		float distance = this.match3(word, begin, end, 0, 0);
		
		if(distance == NO_MATCH_F) {
			return NO_MATCH;
		}
			
		filter_match_counter++;
		
		// score
		float keyf = Probably.keyError(getMatchLength() + 1 , mDists[0] + distance);
		float lenf = Probably.lenError(getLengthRatio());
		int score = (int) (BASE_SCORE * keyf * lenf / Math.pow(rank+1, 0.67));
		if(!isOrdered())
			score = score / 10;

		return score;
	}
	
	/**
	 * Sorting must come first: prepareKeys takes traces.get(0) as the earliest trace and
	 * findEndpointCover reads the last one's start time.
	 */
	private void prepareData(List<Trace> traces) {
		Collections.sort(traces, new TraceComparator());
		mTraces = new Trace[traces.size()];
		traces.toArray(mTraces);
		mKeys = prepareKeys(traces);
		mLandmarks = findLandmarks(traces);

		filter_start_counter = 0;
		filter_end_counter = 0;
		filter_cover0_counter = 0;
		filter_landmarks0_counter = 0;
		filter_match_counter = 0;
	}
	
	private static Set<Character> findTracesCover(List<Trace> traces) {
		final Set<Character> cover = new HashSet<Character>();
		for(Trace trace : traces) {
			for(TraceKey key : trace.getKeys()) {
				cover.addAll(key.neighbors.keySet());
			}
		}
		return cover;
	}
	
	/**
	 * Takes the last key of every trace that ends after the latest trace start, i.e. the traces
	 * still running when the final one begins.
	 */
	private static Set<Character> findEndpointCover(List<Trace> traces) {
		final Set<Character> cover = new HashSet<Character>();
		final long lastStartTime = Utils.getLast(traces).getStartTime();
		for(Trace trace : traces) {
			if(trace.getEndTime() > lastStartTime) {
				TraceKey lastKey = Utils.getLast(trace.getKeys());
				cover.addAll(lastKey.neighbors.keySet());
			}
		} 
		return cover;
	}
	
	private static Set<Character> findLandmarks(List<Trace> traces) {
		final Set<Character> landmarks = new HashSet<Character>(); 
		for(Trace trace : traces) {
			for(TraceKey key : trace.getKeys()) {
				if(key.landmark) {
					landmarks.add(key.key);
				}
			}
		}
		return landmarks;
	}
	
	/**
	 * Cover keys are QWERTY characters found among any trace key's neighbors; isStart marks
	 * neighbors of the earliest trace's first key and isEnd the endpoint cover. Then every
	 * landmark key is recorded in the landmark table of each of its neighbors, and only cover keys
	 * build their landmark lists.
	 */
	private static MetaKey[] prepareKeys(List<Trace> traces) {
		final Set<Character> endpointCover = findEndpointCover(traces); 
		final Set<Character> traceCover = findTracesCover(traces); 

		final MetaKey[] keys = new MetaKey[ASCII_SIZE];
		
		// generate all cover keys
		final Trace firstTrace = traces.get(0);
		final TraceKey firstKey = firstTrace.getKeys().get(0);
		final Set<Character> startCover = firstKey.neighbors.keySet();
		for(char key : QWERTY) {
			if(traceCover.contains(key)) {
				keys[key] = new MetaKey(
					key, 
					startCover.contains(key), 
					endpointCover.contains(key)
				);
			}
		}
		
		for(char i=0; i<keys.length; i++) {
			if(keys[i] == null) {
				keys[i] = new MetaKey(i);
			}
		}
		
		// initialize landmark tables
		for(Trace trace : traces) {
			for(TraceKey tk : trace.getKeys()) {
				if(tk.landmark) {
					for(char nb : tk.neighbors.keySet()) {
						keys[nb].landmark_table[tk.key] = true;
					}
				}
			}
		}
		
		for(MetaKey key : keys) {
			if(key.isCover) {
				key.computeTables();
			}
		}
		
		return keys;
	}
	

	/**
	 * Decides whether the next unstarted trace may begin now. It may when no trace is active, or
	 * when it starts no later than the earliest end time among the active ones. Otherwise an
	 * active trace ending at that earliest time is dropped if it sits on its last key, and the
	 * test repeats; if none can be dropped, the answer is false. The dropping changes the given
	 * stack.
	 */
	private boolean popEarliestTrace(int next, Stack stack) {
		if(next >= mTraces.length) return  false;
		if(stack.size == 0) return true;
		
		long time = stack.traces[0].mEndTime;
		for(int i=1; i<stack.size; i++) {
			if(stack.traces[i].mEndTime < time) {
				time = stack.traces[i].mEndTime;
			}
		}
		if(mTraces[next].mStartTime <= time) {
			return true;
		}
		
		for(int i=0; i<stack.size; i++) {
			Trace trace = stack.traces[i];
			if(trace.mEndTime == time && stack.indexes[i] + 1 >= trace.keys.length) {
				stack.remove(i);
				return popEarliestTrace(next, stack);
			}
		}
		
		return false;
	}
	
	/**
	 * Returns the lowest summed distance for matching word[begin..end) from this state, or
	 * NO_MATCH_F. Each letter either continues an active trace or starts the next trace in start
	 * order; a path is complete only when all traces were started and each active one reached its
	 * last key.
	 */
	public float match3(byte[] word, int begin, int end, int nextTrace, int level) {
		final Stack stack = mStack[level]; 
		float best = NO_MATCH_F;
		
		if(begin < end) {
		
			final byte c = word[begin];  
			
			// follow constrained paths
			for(int i=0; i<stack.size; i++) {
				final Trace trace = stack.traces[i];
				if(!trace.cover_table[c]) 
					continue;
				
				// A letter equal to the one last placed on this trace may only stay on the same
				// key (loop runs just j = current index, adding no distance); any other letter
				// must move to a later key, scanning up to the end of the trace.
				final int constraint = (c == stack.chars[i] ? 0 : 1);
				final int loopend = (constraint > 0 ? trace.keys.length : stack.indexes[i] + 1);
				
				for(int j=stack.indexes[i]+constraint; j<loopend; j++) {
					final TraceKey key = trace.keys[j];
					final float d = key.neighbor_table[c];
					
					// A negative neighbor distance means the letter is not near this key.
					if(d >= 0) {
						final Stack s = mStack[level+1];
						s.copyFrom(stack);
						
						s.indexes[i] = j;
						s.chars[i] = c;
						
						final float score = match3(word, begin+1, end, nextTrace, level+1);
						if(score != NO_MATCH_F) {
							// newKey is 1 only when the letter moved to a new key; only then is
							// its distance added and a new entry written at the head of this
							// level's row.
							final int newKey = (j > stack.indexes[i] ? 1 : 0);
							float sum = score + (newKey == 1 ? d : 0);
							
							if(sum < best) {
								best = sum;
								
								final int row = level * WORD_LENGTH_MAX;
								if(newKey == 1) {
									mDists[row] = d;
									mTags[row] = trace.getTag();
									mTKeys[row] = j;
								}
								
								// The tail comes from the next level's row, which holds the best
								// of the call just made. Example at level 1 with a new key and a
								// tail of 3: entries 64..66 are copied to 33..35, the head goes to
								// 32, and mLens[1] becomes 4. With newKey 0 the tail lands at 32
								// with no new head.
								int tailLength = mLens[level+1];
								mLens[level] = tailLength + newKey;
								System.arraycopy(mDists, row + WORD_LENGTH_MAX, mDists, row + newKey, tailLength);
								System.arraycopy(mTags, row + WORD_LENGTH_MAX, mTags, row + newKey, tailLength);
								System.arraycopy(mTKeys, row + WORD_LENGTH_MAX, mTKeys, row + newKey, tailLength);
							}
						}
					}
					
					// A path may not skip past a landmark key: after trying the first landmark
					// beyond the current key, later keys of this trace are not tried.
					if(key.landmark && j > stack.indexes[i]) {
						break;
					}
				}
			}
			
			// pop earliest trace
			if(popEarliestTrace(nextTrace, stack)) {	
				// start new path
				
				final Trace trace = mTraces[nextTrace];
				final TraceKey key = trace.keys[0];
				final float d = key.neighbor_table[c];
				
				// The letter has to be near the new trace's first key to start it there.
				if(!(d < 0)) {
				
					final Stack s = mStack[level+1];
					s.copyFrom(stack);
					s.append(trace, 0, c);
					
					float score = match3(word, begin+1, end, nextTrace+1, level+1);
					if(score != NO_MATCH_F) {
						
						final float sum = score + d;
						if(sum < best) {
							best = sum;
							
							final int row = level * WORD_LENGTH_MAX;
							mDists[row] = d;
							mTags[row] = trace.getTag();
							mTKeys[row] = 0;
							
							int tailLength = mLens[level+1];
							mLens[level] = tailLength + 1;
							System.arraycopy(mDists, row + WORD_LENGTH_MAX, mDists, row + 1, tailLength);
							System.arraycopy(mTags, row + WORD_LENGTH_MAX, mTags, row + 1, tailLength);
							System.arraycopy(mTKeys, row + WORD_LENGTH_MAX, mTKeys, row + 1, tailLength);
						}					
					}
				}
			
			}
			
		} else if(nextTrace >= mTraces.length) {
			for(int i=0; i<stack.size; i++) {
				if(stack.traces[i].keys.length > stack.indexes[i] + 1) {
					return NO_MATCH_F;
				}
			}
			mLens[level] = 0;
			return 0;
		}
		
		return best;
	}
	
	public int getMatchLength() {
		return this.mLens[0];
	}
	
	/**
	 * Walks the matched entries of row 0, finds each one's trace by tag with a linear search, and
	 * checks that the matched keys' timestamps never decrease; one trace or an empty match counts
	 * as ordered.
	 */
	public boolean isOrdered() {
		if(mTraces.length == 1) return true;
		
		int len = mLens[0];
		if(len == 0) return true;
		
		Trace t = mTraces[0];
		long ts = 0;
		for(int i=0; i<len; i++) {
			int tag = mTags[i];
			for(int j=0; t.getTag() != tag && j < mTraces.length; t=mTraces[j], j++);
			
			TraceKey tk = t.keys[mTKeys[i]];
			if(tk.timestamp < ts) return false;
			ts = tk.timestamp;
		}
		
		return true;
	}
	
	
	
	/**
	 * Sums the path length of all traces, and for each trace the straight distances between its
	 * consecutive matched points in row 0, then returns total path over matched length. For
	 * example, paths of 300 and 100 against a matched length of 200 give 2; a zero on either side
	 * gives 1.
	 */
	public float getLengthRatio() {
		float pathLength = 0;
		float matchedLength = 0;
		
		int len = this.mLens[0];
		for(int k=0; k<mTraces.length; k++) {
			
			Trace t = mTraces[k];
			pathLength += t.mPathLength;
			int tag = t.getTag();
			
			List<Point> points = t.getPath();
			for(int i=0; i<len; i++) {
				if(tag == mTags[i]) {
					
					TraceKey a = t.keys[mTKeys[i]];
					Point p = points.get(a.index);
					
					// Reuses i, so after the first entry of a trace is found the rest of that
					// trace's entries are consumed here and the outer loop ends.
					for(i=i+1; i<len; i++) {
						if(tag == mTags[i]) {
							TraceKey b = t.keys[mTKeys[i]];
							Point q = points.get(b.index);
							matchedLength += Utils.distance(p, q); 
							p = q;
						}
 					}
				}
			}
		}
		
		return (pathLength == 0 || matchedLength == 0 ? 1 : pathLength / matchedLength);
	}
}
