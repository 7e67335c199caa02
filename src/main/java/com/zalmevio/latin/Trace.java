/*
 * Turns a stream of touch points on an Android keyboard into an ordered list of keys a gesture
 * passed over, each with nearby keys and their normalized distances. Points enter through acquire,
 * which may hold back a point that reverses direction until a later point or 100 ms settles it.
 * Accepted points go to acquirePoint, which extends the path, looks for a corner, splits each
 * segment where it crosses key borders, and commits a key once the finger has travelled far enough
 * over it. endTrace must run last: it flushes held points, fixes the final key, drops a second key
 * from a very short gesture, and builds the tables and strings callers read.
 */
package com.zalmevio.latin;

import android.graphics.Point;
import android.graphics.PointF;
import android.inputmethodservice.Keyboard;
import android.inputmethodservice.Keyboard.Key;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Trace {
	
	private int mTag;
	public long mStartTime;
	public long mEndTime;
	/**
	 * Whole pixels travelled over the candidate key mKey since the last committed key; compared
	 * against KEY_THRESHOLD.
	 */
	private int mPixels;
	/**
	 * Lowest path index findLandmarkAt may walk back to; moved to the path end after each landmark
	 * so one corner is not found twice.
	 */
	private int mSearchStart;
	private long mTimestamp; // For key event time
	public float mPathLength;
	/**
	 * Starts at 0, so the first landmark is spaced from the first path point.
	 */
	private int mLandmark; // Index for landmark point
	private boolean mInvalidated;
	/**
	 * Candidate key under the finger, which can differ from the last committed entry in mKeys
	 * until enough pixels are travelled over it.
	 */
	private Keyboard.Key mKey; // For trajectory
	/**
	 * Neighbor distances gathered for the candidate key; handed to the TraceKey when it is
	 * committed, then replaced by a fresh map.
	 */
	private Map<Character, Float> mNeighbors;
	private Keyboard mKeyboard;
	private List<TraceKey> mKeys = new ArrayList<TraceKey>();
	private List<Point> mPath = new ArrayList<Point>();
	private List<Long> mTimes = new ArrayList<Long>();
	/**
	 * Points held back after an apparent reversal, parallel to mTimesPending; empty whenever no
	 * reversal is pending.
	 */
	private List<Point> mPathPending = new ArrayList<Point>();
	private List<Long> mTimesPending = new ArrayList<Long>();
	
	public final float MIN_PATH_LENGTH;
	private final float LANDMARK_LENGTH;
	private final float LANDMARK_DISTANCE;
	private final float LANDMARK_EXTRA;
	private final int LANDMARK_SPACING;
	private final int KEY_THRESHOLD;
	private final float NEIGHBOR_THRESHOLD;
	
	public String mKeyString = "";
	public String mNeighborsString = "";
	public String mLandmarkString = "";
	public int mLandmarkCount = 0;
	public boolean mCapitalStart = false;
	public boolean mCapitalEnd = false;
	private float mMinLandmarkDistance = 1000;
	
	private static final long EVENT_THRESHOLD_MS = 100;
	private static final int ASCII_SIZE = 256;
	/**
	 * Set by endTrace to true for each character that is a neighbor of any key in the trace.
	 */
	public boolean[] cover_table = new boolean[ASCII_SIZE];
	/**
	 * Array copy of mKeys, filled only by endTrace.
	 */
	public TraceKey[] keys;
	
	/**
	 * Shared by all traces so trajectory start times stay strictly increasing.
	 */
	private static long lastStartTime = 0;
	
	Trace(int tag, long startTime, Keyboard keyboard, boolean capital, boolean trajectory) {
		// For trajectories a start time not above the last one is bumped: a second trace at 500
		// after one at 500 gets 501.
		if(trajectory) 
			if(startTime > lastStartTime)
				mStartTime = lastStartTime = startTime;
			else
				mStartTime = ++lastStartTime;
		else
			mStartTime = startTime;
		
		mPathLength = 0.0f;
		mTag = tag;
		mKeyboard = keyboard;
		mCapitalStart = capital;
		
		Key k = mKeyboard.getKeys().get(0);
		
		// Thresholds scale with the first key's size. With a key 80 wide and 100 high:
		// LANDMARK_LENGTH 110, LANDMARK_DISTANCE about 85.6, LANDMARK_SPACING 100, KEY_THRESHOLD
		// 24.
		LANDMARK_EXTRA = k.width;
		LANDMARK_LENGTH = 1.1f * k.height;
		LANDMARK_DISTANCE = 1.1f * (float) (Math.sqrt(2) * LANDMARK_LENGTH / 2.0);
		LANDMARK_SPACING = k.height;
		KEY_THRESHOLD = 3 * k.width / 10;
		NEIGHBOR_THRESHOLD = 1.0f;
		// Integer division happens before the float conversion: width 85 gives 425 / 10 = 42, not
		// 42.5.
		MIN_PATH_LENGTH = 5 * k.width / 10;
		
		Arrays.fill(cover_table, false);
	}
	
	/**
	 * Builds a finished one-point trace at the centre of the key the dictionary maps c to. Returns
	 * null for non-letters or an empty mapping; case only sets the capital flags.
	 */
	public static Trace createTraceForKey(long timestamp, Keyboard keyboard, char c, Dict dict) {
		if (!Character.isLetter(c))
			return null;
		
		Trace t = new Trace((int) timestamp, timestamp, keyboard, Character.isUpperCase(c), false);
		String mapped = dict.mapWord(Character.toString(c));
		if (mapped.length() == 0)
			return null;
		
		char keyChar = mapped.charAt(0);
		Key k = t.getCharKey(keyChar);
		float x = k.x + k.width / 2;
		float y = k.y + k.height / 2;
		t.acquire(x, y, timestamp, false);
		t.endTrace(timestamp, false, Character.isUpperCase(c));
		// The single key remembers the letter actually typed, case included, next to the mapped
		// key character.
		t.getKeys().get(0).explicit = c;
		
		return t;
		
	}
	
	public void invalidate() {
		mInvalidated = true;
	}
	
	public boolean invalidated() {
		return mInvalidated;
	}
	
	/**
	 * False for paths shorter than MIN_PATH_LENGTH or with more than two landmarks; otherwise true
	 * when the endpoints are at least 0.8 of the path length apart, e.g. 85 apart over a 100-pixel
	 * path gives 0.85.
	 */
	public boolean isSweepFunction() {
		if (mPathLength < MIN_PATH_LENGTH || mLandmarkCount > 2)
			return false;
		
		Point first = mPath.get(0), last = mPath.get(mPath.size() - 1);
		double normalizedDistance = Utils.distance(first, last) / mPathLength;
		return !(normalizedDistance < 0.8);
	}
	
	public boolean isSweep() {
		return mKeys.size() > 1;
	}
	
	public List<TraceKey> getKeys() {
		return mKeys;
	}
	
	public List<Point> getPath() {
		return mPath;
	}
	
	public int getTag() {
		return mTag;
	}
	
	public long getStartTime() {
		return mStartTime;
	}
	
	public long getEndTime() {
		return mEndTime;
	}
	
	private boolean findLandmark() {
		if (mPath.size() < 3)
			return false;
		
		// The newest point was just appended, so the corner candidates lie on the previous
		// segment, where some path already exists on both sides.
		Point p1 = mPath.get(mPath.size() - 2), p0 = mPath.get(mPath.size() - 3);
		float l = Utils.distance(p0, p1);
		float sl = LANDMARK_LENGTH / 4;
		
		Point cp;
		// Tests up to three points spaced a quarter LANDMARK_LENGTH along the segment, then its
		// end. With LANDMARK_LENGTH 110 and a 60-pixel segment, points at 27.5 and 55 are tried
		// before p1.
		for (int i = 1; i < 4; i++) {
			if(i * sl > l) break;
			
			cp = linearComb(p0, p1, i * sl / l);
			if ((findLandmarkAt(cp)))
				return true;
		}
		
		return findLandmarkAt(p1);
	}
	
	/**
	 * Walks back LANDMARK_LENGTH along the path, stopping at mSearchStart so it never reaches past
	 * the last landmark search. If the point reached is still farther than LANDMARK_DISTANCE (about
	 * 0.78 of that length) from the corner, the path is too straight to hold a corner.
	 */
	private boolean findLandmarkAt(Point corner) {
		Point lastPoint = corner;
		float len = 0;
		
		for (int i = mPath.size() - 3; i >= mSearchStart; i--) {
			Point currentPoint = mPath.get(i);
			float distance = Utils.distance(lastPoint, currentPoint);
			// Accumulates arc length backwards until the next step would pass LANDMARK_LENGTH; the
			// landmark point is then interpolated to land exactly at that length.
			if (len + distance < LANDMARK_LENGTH) {
				len += distance;
				lastPoint = currentPoint;
				continue;
			}
			
			float ratio = (LANDMARK_LENGTH - len) / distance;
			Point landmark = linearComb(lastPoint, currentPoint, ratio);
			mMinLandmarkDistance = Math.min(mMinLandmarkDistance, Utils.distance(corner, landmark));
			if(Utils.distance(corner, landmark) > LANDMARK_DISTANCE) 
				return false;
				
			// Picks the path point between corner and landmark with the largest summed distance to
			// both ends, the apex of the bend. It stays 0 if no point lies between them.
			int farIndex = 0;
			float farValue = 0;
			for (int j = mPath.size() - 3; j > i; j--) {
				Point candidatePoint = mPath.get(j);
				float value = Utils.distance(corner, candidatePoint) + Utils.distance(landmark, candidatePoint);
				if (farValue < value) {
					farValue = value;
					farIndex = j;
				}
			}
			
			Point farPt = mPath.get(farIndex); 
			Point lastLandmark = mPath.get(mLandmark);
			if (Utils.distance(lastLandmark, farPt) < LANDMARK_SPACING)
				return false;
			
			// Only a landmark at least LANDMARK_SPACING from the previous one is accepted.
			mSearchStart = mPath.size();
			mLandmark = farIndex;
			return true;
		}
		return false;
	}
	
	public void acquire(float x, float y, long eventTime, boolean correct) {
		Point p = correct ?
				Utils.correctPoint((int) x, (int) y, mKeyboard) :
				new Point((int) x, (int) y);
		
		// The first point seeds all per-trace state and commits the starting key at path index 0
		// with no neighbors.
		if(mKeys.size() == 0) {
			Key k = point2Key(p);
			mKeys.add(new TraceKey(k, 0, true, eventTime));
			mKey = k;
			mTimestamp = eventTime;
			mPixels = 0;
			mNeighbors = new HashMap<Character, Float>();
			mLandmark = 0;
			mSearchStart = 1;
			mPath.add(p);
			mTimes.add(eventTime);
		}
		else if(mPathPending.size() == 0) {
			// A point that turns back on the last segment is not added to the path yet; it waits
			// for later points to decide.
			if (isPathEvent(p)) {
				mPathPending.add(p);
				mTimesPending.add(eventTime);
			} else {
				acquirePoint(p, eventTime);
			}
		}
		else {
			mPathPending.add(p);
			mTimesPending.add(eventTime);
			// Pending points are kept once 100 ms have passed since the last accepted point. After
			// that, the check below may offer p again, but acquirePoint drops repeats.
			if (eventTime >= Utils.getLast(mTimes) + EVENT_THRESHOLD_MS) {
				for(int i = 0; i < mPathPending.size(); i++) {
					acquirePoint(mPathPending.get(i), mTimesPending.get(i));
				}
				mPathPending.clear();
				mTimesPending.clear();
			}
			// A point that does not reverse the last accepted direction discards the held points
			// as jitter and is accepted alone.
			if (isEventConfirmed(p)) {
				mPathPending.clear();
				mTimesPending.clear();
				acquirePoint(p, eventTime);
			}
		}
	}
	
	/**
	 * Repeated identical points are dropped, so every segment has nonzero length.
	 */
	private void acquirePoint(Point p1, long eventTime) {
		if (Utils.getLast(mPath).equals(p1)) 
			return;
		
		mPath.add(p1);
		mTimes.add(eventTime);
		
		// Run before the key loop so a new landmark can be attached to the keys once the segment
		// is fully processed.
		boolean foundLandmark = findLandmark();
		
		Point segmentStart = mPath.get(mPath.size() - 2);
		float distance = Utils.distance(segmentStart, p1);
		mPathLength += distance;
		long timeDelta = eventTime - mTimes.get(mTimes.size() - 2);
		
		// splitOnKey returns two points when the segment stays on one key, or four: start, last
		// point on the start key, first point on the next key, end. Each pass handles one key and
		// moves on to the next.
		do {
			List<Point> splittedPath = splitOnKey(segmentStart, p1);
			Point keyEnd = splittedPath.get(1);
			Key currentKey = point2Key(segmentStart);
			
			Map<Character, Float> neighbors = getPointNeighbors(segmentStart, NEIGHBOR_THRESHOLD);
			updateNeighbors(neighbors, getPointNeighbors(keyEnd, NEIGHBOR_THRESHOLD));
			
			// The distance of the current key itself from the sub-segment replaces a larger value
			// from the point samples.
			Float normalizedDistance = Utils.distanceFromKey(currentKey, segmentStart, keyEnd) / NEIGHBOR_THRESHOLD;
			if (!neighbors.containsKey(charOf(currentKey)) 
					|| neighbors.get(charOf(currentKey)) > normalizedDistance) {
				neighbors.put(charOf(currentKey), normalizedDistance);
			}
			
			// A key other than the last committed one becomes a new candidate; its pixels
			// accumulate until KEY_THRESHOLD commits it, using the time it was first entered.
			if (Utils.getLast(mKeys).key != charOf(currentKey)) {
				if(currentKey != mKey) {
					mKey = currentKey;
					mTimestamp = eventTime;
					mNeighbors = new HashMap<Character, Float>();
				}
				
				// Compound assignment truncates the sum to int each time, so a step under one
				// pixel adds nothing.
				mPixels += Utils.distance(segmentStart, keyEnd);
				updateNeighbors(mNeighbors, neighbors);
				if (mPixels >= KEY_THRESHOLD) {
					mKeys.add(new TraceKey(currentKey, mPath.size() - 1, false, mTimestamp, mNeighbors));
					mPixels = 0;
					mNeighbors = new HashMap<Character, Float>();
				}
			} 
			else {
				updateNeighbors(Utils.getLast(mKeys).neighbors, neighbors);
			}
			
			if (splittedPath.size() != 2) {
				segmentStart = splittedPath.get(2);
				continue;
			}
			else {
				if (! foundLandmark) return;
				
				// Attaches the landmark to the last key starting at or before it. The first key
				// has index 0, so the search stops at 0 at the latest.
				Point lm = mPath.get(mLandmark);
				Key lmKey = point2Key(lm);
				int idx = mKeys.size() - 1;
				while (mKeys.get(idx).index > mLandmark) 
					idx--;
				
				// An earlier key, or the next one if its character matches, is marked as the
				// landmark; if the last key does not match, a new landmark key is appended
				// instead.
				if (mKeys.get(idx).key == charOf(lmKey) || idx != mKeys.size() - 1) {
					if (mKeys.get(idx).key == charOf(lmKey)) {
						mKeys.get(idx).landmark = true;
						mKeys.get(idx).index = mLandmark;
					} else if (mKeys.get(idx + 1).key == charOf(lmKey)) {
						mKeys.get(idx + 1).landmark = true;
						mKeys.get(idx + 1).index = mLandmark;
					} else {
						mKeys.get(idx).landmark = true;
						mKeys.get(idx).index = mLandmark;
					}
				} else {
					mKeys.add(new TraceKey(lmKey, mLandmark, true, mTimestamp, mNeighbors));
					mPixels = 0;
					mNeighbors = new HashMap<Character, Float>();
				}
				break;
			}
		}
		while (true);
	}
	
	private PointF getPolar(Point p1, Point p2) { 
		return new PointF(Utils.distance(p1, p2), Utils.angle(p1, p2));
	}
	
	/**
	 * Both segments must be at least 3 pixels long. The turn counts as a reversal when the angle
	 * difference is within 0.3 of π, e.g. angles 0.2 and -2.9 differ by 3.1.
	 */
	private boolean isPathEvent(Point newp) {
		int size = mPath.size();
		if (size < 2)
			return false;
		
		Point p1 = mPath.get(size - 2), p2 = mPath.get(size - 1);
		
		PointF a = getPolar(p1, p2), b = getPolar(p2, newp);
		
		if ((a == null) || (b == null) || a.x < 3 || b.x < 3) {
			return false;
		}
		double da = a.y - b.y;
		double eAngle = Math.PI;
		double angleThr = 0.3;
		return Math.abs(Math.abs(da) - eAngle) < angleThr;
	}
	
	/**
	 * True when the turn from the last accepted segment to newp differs from a full reversal by
	 * more than π/2, i.e. the motion roughly continues forward.
	 */
	private boolean isEventConfirmed(Point newp) {
		int size = mPath.size();
		if (size < 2)
			return false;
		
		Point lastPoint = mPath.get(size - 2), currentPoint = mPath.get(size - 1);
		
		PointF a = getPolar(lastPoint, currentPoint), b = getPolar(currentPoint, newp);
		if ((a == null) || (b == null) || a.x < 3 || b.x < 3) {
			return false;
		}
		double da = a.y - b.y;
		double eAngle = Math.PI;
		double angleThr = Math.PI / 2;
		return Math.abs(Math.abs(da) - eAngle) > angleThr;
	}
	
	public boolean ended() {
		return mEndTime > 0;
	}
	
	public boolean isCapitalStart() {
		return mCapitalStart;
	}
	
	public boolean isCapitalEnd() {
		return mCapitalEnd;
	}
	
	/**
	 * Appends to the strings and counters without resetting them, so it is meant to run once per
	 * trace.
	 */
	public void endTrace(long eventTime, boolean trimToLast, boolean capital) {
		for (int i = 0; i < mPathPending.size(); i++) {
			acquirePoint(mPathPending.get(i), mTimesPending.get(i));
		}
		mPathPending.clear();
		mTimesPending.clear();
		mEndTime = eventTime;
		mCapitalEnd = capital;
		
		// The candidate still under the finger is committed as a final landmark; if it is already
		// the last key, that key is marked instead and moved to the path end.
		if (charOf(mKey) != Utils.getLast(mKeys).key)
			mKeys.add(new TraceKey(mKey, mPath.size() - 1, true, mTimestamp, mNeighbors));
		else {
			Utils.getLast(mKeys).landmark = true;
			Utils.getLast(mKeys).index = mPath.size() - 1;
		}
		
		// Keeps only the last key and zeroes the length, so the two-key check below always drops a
		// second key.
		if (trimToLast) {
			mPathLength = 0;
			while (mKeys.size() > 1)
				mKeys.remove(0);
		}
		
		// Two keys over a path shorter than MIN_PATH_LENGTH count as one tap on the first key:
		// with MIN 40 and a 30-pixel path, [a, s] becomes [a].
		if (mKeys.size() == 2) {
			if (mPathLength < MIN_PATH_LENGTH) {
				mKeys.remove(mKeys.size() - 1);
			}
		} 
		
		// Landmark keys get neighbors judged from the direction the path arrived in, replacing
		// those gathered point by point.
		for(TraceKey kh : mKeys) {
			if (kh.landmark) 
				kh.neighbors = getTrajectoryNeighbors(kh.index);
		}
		
		keys = new TraceKey[mKeys.size()];
		mKeys.toArray(keys);
		
		for(TraceKey kh : mKeys) {
			kh.computeTable();
			for(char c : kh.neighbors.keySet()) 
				cover_table[c] = true;
		}
		
		for (TraceKey kh : mKeys) {
			mKeyString += kh.key;
			mNeighborsString += kh.neighbors.keySet().toString();
			if (kh.landmark) {
				mLandmarkCount++;
				mLandmarkString += kh.key;
			} else {
				mLandmarkString += ' ';
			}
		}
	}
	
	/**
	 * Finds where the segment leaves the start key: rx and ry are the fractions at which it
	 * crosses a right, left, bottom or top border, skipped on keyboard edges.
	 */
	private List<Point> splitOnKey(Point p1, Point p2) {
		List<Point> result = new ArrayList<Point>();
		Key k1 = point2Key(p1), k2 = point2Key(p2);
		if (k1 == k2) {
			result.add(p1);
			result.add(p2);
			return result;
		}
		
		// Segments under 2 pixels are not split, even across a border.
		if (Utils.distance(p1, p2) < 2.0f) {
			result.add(p1);
			result.add(p2);
			return result;
		}
		
		float t = k1.y, l = k1.x, r = k1.x + k1.width, d = k1.y + k1.height;
		boolean left = (k1.edgeFlags & Keyboard.EDGE_LEFT) > 0, 
				right = (k1.edgeFlags & Keyboard.EDGE_RIGHT) > 0,
				top = (k1.edgeFlags & Keyboard.EDGE_TOP) > 0,
				bottom = (k1.edgeFlags & Keyboard.EDGE_BOTTOM) > 0;
		
		// dxFact and dyFact are the fraction of the segment covering one pixel along that axis, so
		// the searches below step about one pixel at a time.
		float dxFact = 1f, rx = 1f;
		if (p2.x > r && !right) {
			rx = (r - p1.x) / (p2.x - p1.x);
			dxFact = 1f / (p2.x - p1.x);
		}
		else if (p2.x < l && !left) {
			rx = (l - p1.x) / (p2.x - p1.x);
			dxFact = 1f / (p1.x - p2.x);
		}
		
		
		float dyFact = 1f, ry = 1f;
		if (p2.y > d && !bottom) {
			ry = (d - p1.y) / (p2.y - p1.y);
			dyFact = 1f / (p2.y - p1.y);
		} else if (p2.y < t && !top) {
			ry = (t - p1.y) / (p2.y - p1.y);
			dyFact = 1f / (p1.y - p2.y);
		}
		
		float dFact = Math.min(dxFact, dyFact);
		// The search starts just past the crossing. From x=10 to x=110 with the border at 50, rx
		// is 0.4, the start ratio 0.41 and the step 0.01.
		float rdd = Math.min(rx, ry) + 0.01f;
		rdd = Math.min(1.0f, rdd);
		
		float rd = 0;
		result.add(p1);
		
		// Step back until the point is still on the starting key
		Point px = null;
		// Terminates at worst at ratio 0, where linearComb returns p1 itself.
		do {
			px = linearComb(p1, p2, rdd - rd);
			if (point2Key(px) != point2Key(p1)) {
				rd += dFact;
			} else {
				break;
			}
		}
		while (true);
		
		result.add(px);
		
		// Step forward until the point has left the starting key
		rd = 0;
		// Terminates at worst at ratio 1, where linearComb returns p2, which lies on another key.
		do {
			px = linearComb(p1, p2, rdd + rd);
			if (point2Key(px) == point2Key(p1)) {
				rd += dFact;
			} else {
				break;
			}
		}
		while (true);
		
		result.add(px);
		result.add(p2);
		return result;
	}
	
	/**
	 * Elliptic distance from the key centre in key units. A key 80 wide and 100 high gets an
	 * effective width of 80 + 20/3 ≈ 86.7; a point 50 pixels above the centre scores 0.5.
	 */
	private static float distanceFromKey(Key key, Point p) {
		float width = Math.max(key.width, key.height);
		width = key.width + (width - key.width) / 3;
		float height = key.height;
		float dx = (p.x - key.x - key.width / 2.0f) / width;
		float dy = (p.y - key.y - key.height / 2.0f) / height;
		
		return (float) Math.sqrt(dx * dx + dy * dy);
	}
	
	/**
	 * Ratios within 0.001 of either end return that endpoint unchanged; others are truncated to
	 * whole pixels.
	 */
	private static Point linearComb(Point p1, Point p2, float ratio) {
		if (ratio > 0.999f)
			return p2;
		
		if (ratio < 0.001f)
			return p1;
			
		int dx = p2.x - p1.x;
		int dy = p2.y - p1.y;
		int x = (int) (p1.x + ratio * dx);
		int y = (int) (p1.y + ratio * dy);
		return new Point(x, y);
	}
	
	private Key point2Key(Point p) {
		return Utils.point2Key(mKeyboard, p);
	}
	
	/**
	 * Returns every key within threshold, with its distance divided by threshold, so values range
	 * from 0 to 1.
	 */
	private Map<Character, Float> getPointNeighbors(Point p, float threshold) {
		Map<Character, Float> neighbors = new HashMap<Character, Float>();
		for(Key k : mKeyboard.getKeys()) {
			float d = distanceFromKey(k, p);
			if (d <= threshold) {
				neighbors.put(charOf(k), d / threshold);
			}
		}
		return neighbors;		
	}
	
	/**
	 * Walks back one key width (LANDMARK_EXTRA) from the landmark. If the point reached is at
	 * least two thirds of that away, the approach is straight enough to extrapolate past the
	 * landmark by the same offset.
	 */
	private Map<Character, Float> getTrajectoryNeighbors(int index) {
		Point lastPoint = mPath.get(index);
		Point currentPoint = lastPoint;
		
		float len = 0;
		for (int i = index - 1; i >= 0; i--) {
			Point tmp = mPath.get(i);
			float distance = Utils.distance(currentPoint, tmp);
			if (len + distance < LANDMARK_EXTRA) {
				len += distance;
				currentPoint = tmp;
				continue;
			}
			
			float ratio = (LANDMARK_EXTRA - len) / distance;
			Point landmarkA = linearComb(currentPoint, tmp, ratio), landmarkB = lastPoint;
			if (!(Utils.distance(lastPoint, landmarkA) < LANDMARK_EXTRA / 1.5)) {
				int dx = landmarkB.x - landmarkA.x, dy = landmarkB.y - landmarkA.y;
				landmarkB = new Point(lastPoint.x + dx, lastPoint.y + dy);
				
				Map<Character, Float> neighborsA = getPointNeighbors(lastPoint, NEIGHBOR_THRESHOLD * 2);
				Map<Character, Float> neighborsB = getPointNeighbors(landmarkB, NEIGHBOR_THRESHOLD * 2);
				Map<Character, Float> neighbors = new HashMap<Character, Float>();
				for(Character c : neighborsA.keySet()) {
					float v = neighborsA.get(c);
					if (neighborsB.containsKey(c)) {
						float w = neighborsB.get(c);
						if (w <= v) 
							v = (v + w) / 2;
					}
					// A key's value is averaged with the extrapolated point's only when that is
					// closer; keys are kept under 0.5 at threshold 2 and doubled back to the 0 to
					// 1 scale.
					if (v < 0.5f) 
						neighbors.put(c, 2 * v);
				}
				return neighbors;
			}
			break;
		}
		
		// Used when the path behind the landmark is too short or too curved to extrapolate.
		return getPointNeighbors(lastPoint, NEIGHBOR_THRESHOLD);
	}
	
	/**
	 * Matches on the first label character only; returns null when no key matches.
	 */
	public Key getCharKey(Character c) {
		for(Key k : mKeyboard.getKeys()) {
			if (k.label.charAt(0) == c) 
				return k;
		}
		
		return null;
	}
	
	private static char charOf(Key key) {
		return key.label.charAt(0);
	}
	
	/**
	 * Merges into neighbors in place, keeping the smaller value for each character.
	 */
	private static void updateNeighbors(Map<Character, Float> neighbors, Map<Character, Float> newNeighbors) {
		for(Character c : newNeighbors.keySet()) {
			Float w = newNeighbors.get(c);
			if (! neighbors.containsKey(c)) 
				neighbors.put(c, w);
			else if (neighbors.get(c) > w)
				neighbors.put(c, w);
		}
	}
	
	/**
	 * One key of the trace: its label character, whether it is a landmark, the path index it
	 * belongs to, when it was entered and its neighbor distances.
	 */
	public static class TraceKey {
		public char key;
		/**
		 * Left 0 except in traces built by createTraceForKey.
		 */
		public char explicit = 0;
		public boolean landmark;
		public int index;
		public long timestamp;
		public Map<Character, Float> neighbors;
		/**
		 * Indexed by character; -1 marks characters that are not neighbors.
		 */
		public float[] neighbor_table = new float[ASCII_SIZE];
		
		TraceKey(Key key, int index, boolean landmark, long timestamp, Map<Character, Float> neighbors) {
			this.key = charOf(key);
			this.index = index;
			this.landmark = landmark;
			this.neighbors = neighbors;
			this.timestamp = timestamp;
			Arrays.fill(neighbor_table, -1);
		}
		
		TraceKey(Key key, int index, boolean landmark, long timestamp) {
			this(key, index, landmark, timestamp, new HashMap<Character, Float>());
		}
		
		/**
		 * Characters index the table directly, so each must be below ASCII_SIZE.
		 */
		public void computeTable() {
			for(char c : neighbors.keySet()) 
				neighbor_table[c] = neighbors.get(c); 
		}
		
	}
	
}
