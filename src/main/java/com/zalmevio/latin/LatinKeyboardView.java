/*
 * Draws each touch pointer's path over the keyboard as coloured line traces, and optionally a tip
 * panel with a marker over one key and a dot-sweep image. onTouchEvent first passes every event to
 * trackPointers, which records paths, then reduces multi-touch to the single-pointer stream
 * KeyboardView handles: only the pointer in mPointerId is forwarded, and a new finger going down
 * ends the previous one with a synthesized UP via modifyOnTouchEvent. mPointers keeps one path per
 * pointer pressed since the last clearTraces, mPointerIds maps pointers still down to their path,
 * and mTracedIndexes marks paths drawn in full. onDraw captures mClip, which drawTip and
 * drawDotSweep then use; setKeyboard resets it.
 */
package com.zalmevio.latin;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.inputmethodservice.Keyboard;
import android.inputmethodservice.KeyboardView;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.LinearLayout;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class LatinKeyboardView extends KeyboardView {
	private boolean mDotSweepDraw = false;
	private boolean mTipMarkerDraw = true;
	/**
	 * Held weakly; the bitmap loaders return without drawing when Utils.getContext yields no
	 * context.
	 */
	private WeakReference<Context> mContext;
	private Paint mTracePaint;
	private Bitmap mTipMarkerBitmap;
	private Bitmap mDotSweepBitmap;
	private int mDotSweepId;
	private int mTipKeyCode = 0;
	private LinearLayout mTipView = null;
	/**
	 * Clip bounds captured by onDraw; null or a zero right edge means they are captured again on
	 * the next draw.
	 */
	private Rect mClip = null;
	private long mPointerDownTime;
	/**
	 * Id of the one pointer currently forwarded to KeyboardView, or -1 when none is.
	 */
	private int mPointerId = -1;
	/**
	 * Paths take colours by list index modulo the five entries, so path 6 reuses the colour of
	 * path 1.
	 */
	private int[] mColors = new int[] { 0xffd02020, 0xff6060b0, 0xff20d020, 0xffd0d020, 0xffa0a0a0 };
	private Map<Integer, Integer> mPointerIds = new HashMap<Integer, Integer>();
	/**
	 * Each path is a flat x,y list laid out for Canvas.drawLines, four floats per segment.
	 */
	private ArrayList<ArrayList<Float>> mPointers = new ArrayList<ArrayList<Float>>();
	private Set<Integer> mTracedIndexes = new HashSet<Integer>();
	private boolean mShowTraces = true;
	private boolean mUpdateKeys = true;

	public LatinKeyboardView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = new WeakReference<Context>(context);
        createPaints();
    }
    
    public LatinKeyboardView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mContext = new WeakReference<Context>(context);
        createPaints();
    }

	private void createPaints() {
		mTracePaint = new Paint();
		mTracePaint.setAntiAlias(true);
		mTracePaint.setStrokeWidth(3);
		mTracePaint.setStyle(Paint.Style.STROKE);
		mTracePaint.setAlpha(0xaa);
	}
	
    @Override
    public void onDraw(Canvas canvas) {
    	super.onDraw(canvas);
		for (int j = 0; j < mPointers.size(); j++) {
			// A path whose index no live pointer maps to belongs to a lifted pointer.
			boolean done = !mPointerIds.containsValue(j);
			boolean traced = mTracedIndexes .contains(j);
			// Only finished paths are hidden when traces are off; pointers still down keep their
			// markers.
			if (!(mShowTraces || !done))
				continue;
			ArrayList<Float> points = mPointers.get(j);
			float coords[] = new float[points.size()];
			for (int i = 0; i < points.size(); i++)
				coords[i] = points.get(i);
			mTracePaint.setColor(mColors [j%mColors.length]);
			if (traced) {
				canvas.drawCircle(coords[0], coords[1], 2, mTracePaint);
				canvas.drawLines(coords, mTracePaint);
				canvas.drawCircle(coords[coords.length-2], coords[coords.length-1], 2, mTracePaint);
			}
			// The ring of radius 55 fits inside the radius-60 area that trackPointers invalidates
			// around the latest point, so old rings get erased.
			if (!done) {
				canvas.drawCircle(coords[coords.length-2], coords[coords.length-1], 2, mTracePaint);			
				canvas.drawCircle(coords[coords.length-2], coords[coords.length-1], 55, mTracePaint);
			}
		}
		if (mClip == null || mClip.right == 0) {
			mClip = canvas.getClipBounds();
		}
        if (mTipView != null) {
            drawTip(canvas);
        }
        if (mDotSweepDraw) {
        	drawDotSweep(canvas);
        }
    }

	@Override
	public void setKeyboard(Keyboard keyboard) {
		super.setKeyboard(keyboard);
		mClip = null;
	}

	public void toggleMarker() {
		mTipMarkerDraw = !mTipMarkerDraw;
		invalidate();
	}

	public void setDrawTip(LinearLayout tip, int keyCode) {
        mTipKeyCode = keyCode;
        mTipView = tip;
        invalidate();
    }
    
	/**
	 * A negative id hides the sweep but keeps the cached bitmap; a new non-negative id drops it so
	 * drawDotSweep decodes the new resource. Only a change in visibility triggers a redraw.
	 */
	public void setDrawDotSweep(int id) {
		boolean show = id >= 0;
		if (mDotSweepId != id && show) {
			mDotSweepId = id;
			mDotSweepBitmap = null;
		}
		if (mDotSweepDraw != show) {
			mDotSweepDraw = show;
			invalidate();
		}
	}
	
    private void drawTip(Canvas canvas) {
    	if (mTipMarkerBitmap == null) {
    		Context context = Utils.getContext(mContext);
    		if (context == null) return;
    		mTipMarkerBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.marker);
    	}
    	// A zero clip edge falls back to the canvas size.
    	int cw = mClip.right > 0 ? mClip.right : canvas.getWidth();
    	int bottom = mClip.bottom > 0 ? mClip.bottom : canvas.getHeight();
    	// Two thirds of the width, capped at 400: 1080 gives 400, 480 gives 320.
    	int width = Math.min(2 * cw / 3, 400);
    	mTipView.setLayoutParams(new LinearLayout.LayoutParams(width, LinearLayout.LayoutParams.WRAP_CONTENT));
    	mTipView.measure(MeasureSpec.makeMeasureSpec(mTipView.getLayoutParams().width, MeasureSpec.EXACTLY)
    	                , MeasureSpec.makeMeasureSpec(mTipView.getLayoutParams().height, MeasureSpec.UNSPECIFIED));
    	mTipView.layout(0, 0, mTipView.getMeasuredWidth(), mTipView.getMeasuredHeight());
    	float l, t, r, b;
        // Centres the tip horizontally and puts it one third of the way down: cw 1080, bottom 600
        // and a 400 by 300 tip give l = 340, t = 100.
        l = (cw - mTipView.getMeasuredWidth())/2 + mClip.left;
        t = (bottom - mTipView.getMeasuredHeight())/3 + mClip.top;
        r = l + mTipView.getMeasuredWidth();
        b = t + mTipView.getMeasuredHeight();
        // The clip and translation let the tip draw in its own coordinates, and restore removes
        // both before the marker is drawn.
        canvas.save();
        canvas.clipRect(l, t, r, b);
        canvas.translate(l, t);
    	mTipView.draw(canvas);
    	canvas.restore();

    	if (mTipMarkerDraw) {
    		int marker_width = cw/10;
    		int marker_height = bottom/4;
    		// The square marker's side is min(cw/10, bottom/4): 1080 by 600 gives min(108, 150) =
    		// 108, centred on the key.
    		marker_width = marker_height = Math.min(marker_width, marker_height);
    		Keyboard.Key key = getKey(mTipKeyCode);
    		if (key != null) {
    			l = key.x + (key.width - marker_width)/2;
    			r = key.x + (key.width + marker_width)/2;
    			t = key.y + (key.height - marker_height)/2;
    			b = key.y + (key.height + marker_height)/2;
    	        RectF dst = new RectF(l, t, r, b);
    	        Paint paint = new Paint(); 
    	        paint.setFilterBitmap(true);
    	        canvas.drawBitmap(mTipMarkerBitmap, null, dst, paint);
    		}
    	}
	}
    
	/**
	 * Returns the first key whose primary code matches, or null, in which case no marker is drawn.
	 */
	private Keyboard.Key getKey(int code) {
		Keyboard keyboard = getKeyboard();
		Keyboard.Key key = null;
		for (Keyboard.Key k : keyboard.getKeys()) {
			if (k.codes.length > 0 && k.codes[0] == code) {
				key = k;
				break;
			}
		}
		return key;
	}

	private void drawDotSweep(Canvas canvas) {
    	if (mDotSweepBitmap == null) {
    		Context context = Utils.getContext(mContext);
    		if (context == null) return;
    		mDotSweepBitmap = BitmapFactory.decodeResource(context.getResources(), mDotSweepId);
    	}
    	int cw = mClip.right > 0 ? mClip.right : canvas.getWidth();
    	int bottom = mClip.bottom > 0 ? mClip.bottom : canvas.getHeight();
    	// Integer division runs before the float conversion; cw 1080 and bottom 600 give 324 and
    	// 450, and both sides become 450.
    	float width = cw * 3 / 10;
    	float height = bottom * 3 / 4;
    	width = height = Math.max(width, height);
    	// Scales by the bitmap width against 320 at 160 dpi: canvas density 320 and a 640-pixel
    	// bitmap give 0.5 * 640 / 320 = 1.0.
    	float density = (float) 160 / canvas.getDensity();
    	float ratio = density * (float) mDotSweepBitmap.getWidth() / 320f;
    	width *= ratio;
    	height *= ratio;
        float l, t, r, b;
    	// The square is centred at 75% of the width and 87.5% of the height.
    	l = cw * 7.5f / 10 - width/2;
    	r = cw * 7.5f / 10 + width/2;
    	t = bottom * 3.5f / 4 - height/2;
    	b = bottom * 3.5f / 4 + height/2;
        RectF dst = new RectF(l, t, r, b);
        Paint paint = new Paint(); 
        paint.setFilterBitmap(true);
        canvas.drawBitmap(mDotSweepBitmap, null, dst, paint);
	}

	/**
	 * Converts the point through Utils.correctPoint and appends it. From the third point on, the
	 * previous end point is repeated first so each pair forms its own segment: points p1, p2, p3
	 * store p1 p2 p2 p3. Before four floats exist, only the new point's box is invalidated;
	 * afterwards it is the new segment's box with a one-pixel margin.
	 */
	private void tracePointer(int index, float x, float y) {
		ArrayList<Float> points = mPointers.get(index);
		PointF p = Utils.correctPoint(x, y, this.getKeyboard());
		float x0 = p.x, y0 = p.y;
		if (points.size() >= 4) {
			x0 = points.get(points.size()-2);
			y0 = points.get(points.size()-1);
			points.add(x0);
			points.add(y0);
		}
		points.add(p.x);
		points.add(p.y);
		int l = (int)Math.min(x0, p.x);
		int r = (int)Math.max(x0, p.x);
		int t = (int)Math.min(y0, p.y);
		int b = (int)Math.max(y0, p.y);
		invalidate(l-1, t-1, r+1, b+1);
	}
	
	/**
	 * Invalidates a square of the given radius around the path's latest point and does nothing for
	 * an empty path.
	 */
	private void invalidatePoint(int index, int radius) {
		ArrayList<Float> points = mPointers.get(index);
		if (points.size() >= 2) {
			int x = (int)(float) points.get(points.size()-2);
			int y = (int)(float) points.get(points.size()-1);
			invalidate(x-radius, y-radius, x+radius, y+radius);
		}
	}
	
    @Override
    public boolean onTouchEvent (MotionEvent me) {
    	boolean res = true;
    	trackPointers(me);
    	switch (me.getActionMasked()) {
    	// The first finger is forwarded unchanged and becomes the tracked pointer.
    	case MotionEvent.ACTION_DOWN:
    		mPointerId = me.getPointerId(0);
    		mPointerDownTime = me.getEventTime();
    		res = super.onTouchEvent(me);
    		break;
    	// Ends the tracked finger with a synthetic UP at its own position, then starts the new one
    	// with a synthetic DOWN and a fresh down time, so KeyboardView sees one press released and
    	// then another.
    	case MotionEvent.ACTION_POINTER_DOWN:
    		{
    			int index = Utils.getPointerIndex(me, mPointerId);
    			if (index >= 0) {
    				modifyOnTouchEvent(me, index, MotionEvent.ACTION_UP, mPointerDownTime);
    			}
    			index = me.getActionIndex();
				mPointerId = me.getPointerId(index);
				mPointerDownTime = me.getEventTime();
				res = modifyOnTouchEvent(me, index, MotionEvent.ACTION_DOWN, mPointerDownTime);
			}
    		break;
    	case MotionEvent.ACTION_MOVE:
    		// With key updates off, moves still extend traces via trackPointers but are not
    		// forwarded.
    		if (mUpdateKeys) {
    			int index = Utils.getPointerIndex(me, mPointerId);
    			if (index >= 0) {
    				res = modifyOnTouchEvent(me, index, MotionEvent.ACTION_MOVE, mPointerDownTime);
    			}
    		}
    		break;
    	case MotionEvent.ACTION_POINTER_UP:
        	{
        		int index = Utils.getPointerIndex(me, mPointerId);
        		// Only lifting the tracked finger is forwarded; other fingers lifting are ignored.
        		if (index == me.getActionIndex()) {
    				mPointerId = -1;
        			res = modifyOnTouchEvent(me, index, MotionEvent.ACTION_UP, mPointerDownTime);
        		}
			}
    		break;
    	case MotionEvent.ACTION_UP:
        	// Forwarded only when the last finger up is still the tracked one; a finger already
        	// replaced by a later one has had its UP synthesized.
        	if (mPointerId == me.getPointerId(0)) {
        		mPointerId = -1;
        		res = super.onTouchEvent(me);
        	}
    		break;
    	case MotionEvent.ACTION_CANCEL:
        	{
        		int index = Utils.getPointerIndex(me, mPointerId);
        		if (index >= 0) {
        			mPointerId = -1;
        			res = modifyOnTouchEvent(me, index, MotionEvent.ACTION_CANCEL, mPointerDownTime);        			
        		}
			}
    		break;
    	}
    	return res;
    }

	/**
	 * Keeps the path data in step with every event, whatever onTouchEvent forwards. A DOWN opens a
	 * new path; each event appends the historical samples of every mapped pointer before its
	 * current position, so fast motion is not lost. An UP or CANCEL unmaps the pointer.
	 */
	private void trackPointers(MotionEvent me) {
		int actionIndex = me.getActionIndex();
		int action = me.getActionMasked();
		if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_POINTER_DOWN) {
			int id = me.getPointerId(actionIndex);
			mPointers.add(new ArrayList<Float>());
			mPointerIds .put(id, mPointers.size() - 1);
			int code = Utils.getModifierCode(getKeyboard(), me.getX(actionIndex), me.getY(actionIndex));
			// Pointers that go down where getModifierCode returns Utils.NO_CODE are traced from the
			// start.
			if (code == Utils.NO_CODE && mShowTraces) {
				mTracedIndexes.add(mPointers.size()-1);
			}
		}
		for (int j = 0; j < me.getPointerCount(); j++) {
			int id = me.getPointerId(j);
			if (mPointerIds .containsKey(id)) {
				int index = mPointerIds .get(id);
				// Invalidating before and after extending repaints both the old and the new ring
				// position.
				invalidatePoint(index, 60);
				for (int i = 0; i < me.getHistorySize(); i++) {
					tracePointer(index, me.getHistoricalX(j, i), me.getHistoricalY(j, i));
				}
				tracePointer(index, me.getX(j), me.getY(j));
				invalidatePoint(index, 60);
			}
		}
		if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_POINTER_UP || action == MotionEvent.ACTION_CANCEL) {
			int id = me.getPointerId(actionIndex);
			if (mPointerIds .containsKey(id)) {
				int index = mPointerIds .get(id);
				int code = Utils.getModifierCode(getKeyboard(), me.getX(actionIndex), me.getY(actionIndex));
				// A path that was not traced from the start but ends where getModifierCode returns
				// Utils.NO_CODE is marked traced and cut back to its last point, so it draws as a
				// dot.
				if (code == Utils.NO_CODE && mShowTraces && !mTracedIndexes.contains(index)) {
					mTracedIndexes.add(index);
					// Remove all but the last point
					ArrayList<Float> points = mPointers.get(index);
					while (points.size() > 2) points.remove(0);
				}
				mPointerIds .remove(id);
				invalidate();
			}
		}
		// A cancel ends every pointer, not only the one at the action index.
		if (action == MotionEvent.ACTION_CANCEL)
			mPointerIds .clear();
	}
    
	/**
	 * Builds a single-pointer event from the pointer at index with the given action. Reusing
	 * downTime makes KeyboardView treat the events as one gesture; the event comes from the obtain
	 * pool and is recycled after use.
	 */
	public boolean modifyOnTouchEvent(MotionEvent me, int index, int action, long downTime) {
		MotionEvent vme = MotionEvent.obtain(downTime, me.getEventTime(), action, me.getX(index), me.getY(index), me.getMetaState());
		boolean res = super.onTouchEvent(vme);
		vme.recycle();
		return res;
	}

	/**
	 * Affects whether finished paths are drawn and whether pointers going down or up afterwards
	 * get marked traced.
	 */
	public void showTraces(boolean show) {
		mShowTraces = show;
	}

	public void updateKeys(boolean update) {
		mUpdateKeys = update;
	}

	@Override
	public void closing() {
		super.closing();
		clearTraces();
	}

	/**
	 * Forgets every path and mapping; fingers still down lose their ids, so their later events add
	 * no trace.
	 */
	public void clearTraces() {
		mTracedIndexes.clear();
		mPointerIds .clear();
		mPointers.clear();
		invalidate();
	}
}
