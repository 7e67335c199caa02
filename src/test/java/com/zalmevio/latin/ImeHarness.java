/*
 * Drives LatinIME through the calls Android makes, so tests can tap, type, long press and sweep on
 * the real keyboard view and read back the field's text and the candidate bar. Each gesture sends
 * MotionEvents timed by SystemClock, which advances only as the main looper is run. Each gesture
 * ends with settle, which runs pending messages and reports selection changes as the system would.
 * selStart and selEnd hold the selection last reported, so start sets them before any settle
 * compares against them.
 */
package com.zalmevio.latin;

import android.app.Activity;
import android.inputmethodservice.InputMethodService;
import android.inputmethodservice.Keyboard;
import android.os.Binder;
import android.os.IBinder;
import android.os.SystemClock;
import android.text.InputType;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.BaseInputConnection;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputBinding;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethod;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * Does what Android does for an input method, and no more: creates LatinIME, binds it to an
 * EditText's input connection, starts input, shows the window, sends touches to the keyboard view
 * and reports selection changes back to the service.
 */
public class ImeHarness {
    public final LatinIME ime;
    public final EditText field;
    public InputConnection ic;
    private int selStart, selEnd;
    /** Latest event time of any harness, so that time never runs back for Trace's static clock. */
    private static long sLastTime = 0;

    public ImeHarness() {
        this(InputType.TYPE_CLASS_TEXT, EditorInfo.IME_ACTION_NONE);
    }

    public ImeHarness(int inputType, int imeOptions) {
        // At 5000 ms with sLastTime at 5200, this passes 1200 ms, so the new harness's first event
        // comes 1000 ms after the last one.
        if (SystemClock.uptimeMillis() <= sLastTime) pass(sLastTime - SystemClock.uptimeMillis() + 1000);
        ime = Robolectric.buildService(LatinIME.class).create().get();
        // A focused activity gives the field a window in which it can take focus.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().windowFocusChanged(true).get();
        field = new EditText(activity);
        field.setInputType(inputType);
        field.setImeOptions(imeOptions);
        activity.setContentView(field);
        field.requestFocus();
        // The window token that the system's window manager hands an input method.
        ReflectionHelpers.callInstanceMethod(ime.getWindow(), "setToken", ClassParameter.from(IBinder.class, new Binder()));
        start(false);
        ime.showWindow(true);
        idle();
    }

    /** Starts (or restarts) input on the field, as Android does when it gains focus. */
    public void start(boolean restarting) {
        EditorInfo editorInfo = new EditorInfo();
        // Fills editorInfo from the field's input type and options; the connection edits the field
        // itself.
        ic = field.onCreateInputConnection(editorInfo);
        editorInfo.packageName = "com.example.field";
        InputMethod im = (InputMethod) ime.onCreateInputMethodInterface();
        // The connection is bound before input starts, as the framework does.
        im.bindInput(new InputBinding(ic, null, 0, 0));
        if (restarting) im.restartInput(ic, editorInfo); else im.startInput(ic, editorInfo);
        // Baseline for settle, so that only later changes are reported.
        selStart = field.getSelectionStart();
        selEnd = field.getSelectionEnd();
    }

    /** Touches the keyboard until its first-use tips are gone, as a new user does. */
    public ImeHarness dismissTips() {
        // Each tap on the first key steps the tips on; the limit of ten ends the loop even if a
        // tip never leaves.
        for (int i = 0; i < 10 && tipShown(); i++) tap(view().getKeyboard().getKeys().get(0).codes[0]);
        return this;
    }

    public boolean tipShown() {
        // Reads the view's private field by reflection; null means no tip is shown.
        return ReflectionHelpers.getField(view(), "mTipView") != null;
    }

    public LatinKeyboardView view() {
        return (LatinKeyboardView) ime.getWindow().findViewById(R.id.keyboard);
    }

    public Keyboard.Key key(int code) {
        for (Keyboard.Key k : view().getKeyboard().getKeys()) {
            if (k.codes.length > 0 && k.codes[0] == code) return k;
        }
        // Fails the test, naming the code, when the current keyboard lacks it, such as a letter on
        // a number pad.
        throw new AssertionError("no key " + code);
    }

    /** The centre of the key that types c; touches land a fifth of a key below it, as fingers do. */
    private float[] at(Keyboard.Key k) {
        // k.height / 5 is integer division: a 40 by 50 key at 0, 0 gives 20, 25 + 10 = 35.
        return new float[] { k.x + k.width / 2f, k.y + k.height / 2f + k.height / 5 };
    }

    public void touch(int action, float x, float y, long downTime) {
        // Recorded before the event is made, for the next harness's clock check.
        sLastTime = SystemClock.uptimeMillis();
        // Every event of one gesture shares downTime, so the view sees a single touch.
        MotionEvent me = MotionEvent.obtain(downTime, sLastTime, action, x, y, 0);
        view().dispatchTouchEvent(me);
        me.recycle();
    }

    /** Lets millis pass, running the messages that fall due. */
    public static void pass(long millis) {
        ShadowLooper.idleMainLooper(millis, TimeUnit.MILLISECONDS);
    }

    /** Taps the key with this code. */
    public void tap(int code) {
        float[] p = at(key(code));
        long down = SystemClock.uptimeMillis();
        touch(MotionEvent.ACTION_DOWN, p[0], p[1], down);
        // Held 60 ms, far below the 500 ms the tests use for long presses.
        pass(60);
        touch(MotionEvent.ACTION_UP, p[0], p[1], down);
        settle();
        // The 100 ms after settling keeps the next gesture apart from this one.
        pass(100);
    }

    public void type(String text) {
        // Sends lower-case codes only; capitals in the field come from the service or from shift.
        for (char c : text.toCharArray()) tap(Character.toLowerCase(c));
    }

    /** Holds the key with this code for millis, letting the service's timers run. */
    public void longPress(int code, long millis) {
        float[] p = at(key(code));
        long down = SystemClock.uptimeMillis();
        touch(MotionEvent.ACTION_DOWN, p[0], p[1], down);
        // Time passes with the finger down, so the service's timers fire while the key is held.
        pass(millis);
        touch(MotionEvent.ACTION_UP, p[0], p[1], down);
        settle();
        pass(100);
    }

    /** Sweeps through the centres of the keys of these codes, a point every 4 px, 5 ms apart. */
    public void sweep(int... codes) {
        List<float[]> points = new ArrayList<float[]>();
        for (int code : codes) points.add(at(key(code)));
        sweepPoints(points);
    }

    public void sweepWord(String word) {
        int[] codes = new int[word.length()];
        for (int i = 0; i < codes.length; i++) codes[i] = Character.toLowerCase(word.charAt(i));
        sweep(codes);
    }

    /** Sweeps from the centre of the key with this code by dx, dy. */
    public void sweepFrom(int code, float dx, float dy) {
        float[] p = at(key(code));
        List<float[]> points = new ArrayList<float[]>();
        points.add(p);
        points.add(new float[] { p[0] + dx, p[1] + dy });
        sweepPoints(points);
    }

    private void sweepPoints(List<float[]> points) {
        long down = SystemClock.uptimeMillis();
        float[] p = points.get(0);
        touch(MotionEvent.ACTION_DOWN, p[0], p[1], down);
        for (int i = 1; i < points.size(); i++) {
            float[] a = points.get(i - 1), b = points.get(i);
            // One move per 4 px, and at least one: a 100 px leg gives 25 moves over 125 ms.
            int steps = Math.max(1, (int) (Math.hypot(b[0] - a[0], b[1] - a[1]) / 4));
            for (int s = 1; s <= steps; s++) {
                pass(5);
                // Linear steps from a to b; the last step lands exactly on b.
                touch(MotionEvent.ACTION_MOVE, a[0] + (b[0] - a[0]) * s / steps, a[1] + (b[1] - a[1]) * s / steps, down);
            }
        }
        p = points.get(points.size() - 1);
        // The wait makes the up event later than the last move.
        pass(5);
        touch(MotionEvent.ACTION_UP, p[0], p[1], down);
        settle();
        pass(100);
    }

    /** Taps the middle of a view of the service's window through the window, as a finger does. */
    public void tapView(View v) {
        // The short wait makes this tap later than the event before it.
        pass(20);
        int[] at = new int[2];
        v.getLocationInWindow(at);
        float x = at[0] + v.getWidth() / 2f, y = at[1] + v.getHeight() / 2f;
        View root = v.getRootView();
        long down = SystemClock.uptimeMillis();
        for (int action : new int[] { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP }) {
            MotionEvent me = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x, y, 0);
            // Dispatched from the root with window coordinates, so the window's views route it to
            // v by position.
            root.dispatchTouchEvent(me);
            me.recycle();
        }
        settle();
    }

    /** Runs the service's pending messages and reports the field's new selection, as Android does. */
    public void settle() {
        // Up to three rounds. A reported change may make the service edit again and move the
        // selection, and the next round reports that. The loop stops as soon as the selection
        // holds.
        for (int i = 0; i < 3; i++) {
            idle();
            int start = field.getSelectionStart(), end = field.getSelectionEnd();
            if (start == selStart && end == selEnd) break;
            // Old and new selection, plus the composing span read from the text's spans.
            ime.onUpdateSelection(selStart, selEnd, start, end,
                    BaseInputConnection.getComposingSpanStart(field.getText()),
                    BaseInputConnection.getComposingSpanEnd(field.getText()));
            selStart = start;
            selEnd = end;
        }
        idle();
    }

    public static void idle() {
        ShadowLooper.idleMainLooper();
    }

    public String text() {
        return field.getText().toString();
    }

    /** The texts that the candidate bar shows on screen: the typed word first, then each candidate. */
    public List<String> candidates() {
        List<String> result = new ArrayList<String>();
        LinearLayout newWord = (LinearLayout) ime.getWindow().findViewById(R.id.new_word);
        // Child 1 of new_word holds the typed word; only views on screen count.
        if (newWord.isShown()) result.add(((TextView) newWord.getChildAt(1)).getText().toString());
        LinearLayout candidates = (LinearLayout) ime.getWindow().findViewById(R.id.candidates);
        for (int i = 0; i < candidates.getChildCount(); i++) {
            LinearLayout slot = (LinearLayout) candidates.getChildAt(i);
            // Each slot's first child holds its candidate, and hidden slots are left out.
            if (slot.isShown()) result.add(((TextView) slot.getChildAt(0)).getText().toString());
        }
        return result;
    }
}
