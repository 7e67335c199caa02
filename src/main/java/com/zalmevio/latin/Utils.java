/*
 * Static helpers used across the keyboard: trimming arrays, mapping touch points to keys of a
 * Keyboard, and geometry used for swipe paths. Also here: finding pointer indexes in motion
 * events, binding a checkbox row to a shared preference, and opening the store page with a browser
 * fallback. The rest mirror paired brackets for right-to-left text, read weak references safely,
 * and detach drawables from view trees. The touch helpers chain: getModifierCode corrects a point
 * with correctPoint and then resolves it with point2Key. Only createNormalTable needs an instance.
 */
package com.zalmevio.latin;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.graphics.PointF;
import android.inputmethodservice.Keyboard;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.RelativeLayout;

import java.lang.ref.WeakReference;
import java.util.List;

public class Utils
{
    /**
     * Sentinel returned by getModifierCode when the touched key is not a modifier.
     */
    public final static int NO_CODE = -1000000;

    public static <T> T getLast(List<T> list)
    {
        // Returns null for an empty list instead of throwing.
        return list.size() == 0 ? null : list.get(list.size() - 1);
    }

    public static int countTrueValues(boolean[] table)
    {
        int n = 0;
        for (boolean f : table)
            if (f)
                ++n;
        return n;
    }
    
    /**
     * Returns the same array, not a copy, when length equals its size, so callers must not assume
     * a fresh array; a length beyond the array makes arraycopy throw.
     */
    public static char[] compact(char in[], int length)
    {
        char[] out;
        if (length == in.length)
            out = in;
        else {
            out = new char[length];
            System.arraycopy(in, 0, out, 0, length);
        }
        return out;
    }

    public static byte[] compact(byte in[], int length)
    {
        byte[] out;
        if (length == in.length)
            out = in;
        else {
            out = new byte[length];
            System.arraycopy(in, 0, out, 0, length);
        }
        return out;
    }

    public static int[] compact(int in[], int length)
    {
        int[] out;
        if (length == in.length)
            out = in;
        else {
            out = new int[length];
            System.arraycopy(in, 0, out, 0, length);
        }
        return out;
    }

    /**
     * Uses the first key's height as the row height, so the keyboard must have at least one key.
     * The shift uses integer division, so a height of 60 moves the point up 12 pixels. The result
     * is then clamped to the keyboard's height.
     */
    public static PointF correctPoint(float x, float y, Keyboard kbd) {
        Keyboard.Key key = kbd.getKeys().get(0);
        PointF point = new PointF(x, y); // Shift the point up by a fifth of a key height
        point.y -= key.height/5;
        point.y = Math.max(0, Math.min(kbd.getHeight() - 1, point.y));
        return point;
    }

    /**
     * Same shift as the float version but clamped only at the top, never at the bottom edge.
     */
    public static Point correctPoint(int x, int y, Keyboard kbd)
    {
        Keyboard.Key key = kbd.getKeys().get(0);
        Point point = new Point(x, y); // Shift the point up by a fifth of a key height
        point.y -= key.height/5;
        point.y = Math.max(0, point.y);
        return point;
    }

    /**
     * Characters from index from inclusive to index to exclusive; empty when from >= to.
     */
    public static String getword(char chars[], int from, int to)
    {
        // Builds the string one character at a time; from and to must lie within the array.
        String word = new String();
        for(int i = from; i < to; i++)
            word = word + chars[i];
        return word;
    }

    /**
     * An exact hit wins first. Otherwise the key whose centre is nearest by squared distance is
     * chosen, so a key at x 0 with width 100 is measured from x 50. Null is returned only when the
     * keyboard has no keys or every centre lies farther than about 31623 pixels, the square root
     * of the starting bound.
     */
    public static Keyboard.Key point2Key(Keyboard kbd, Point point)
    {
        List<Keyboard.Key> keys = kbd.getKeys();
        for (Keyboard.Key key : keys) {
            if (key.isInside(point.x, point.y))
                return key;
        }

        float distance = 1e9f;
        Keyboard.Key match = null;
        for (Keyboard.Key key : kbd.getKeys()) {
            int dx = key.x + key.width/2 - point.x;
            int dy = key.y + key.height/2 - point.y;
            float d = (dx*dx + dy*dy);
            if (d < distance) {
                distance = d;
                match = key;
            }
        }
        return match;
    }


    /**
     * Truncates the coordinates, shifts them like a finger touch and returns the primary code only
     * for a modifier key, otherwise NO_CODE.
     */
    public static int getModifierCode(Keyboard kbd, float x, float y)
    {
        Point point = correctPoint((int)x, (int)y, kbd);
        Keyboard.Key key = point2Key(kbd, point);
        if (key != null && key.modifier)
            return key.codes[0];
        return NO_CODE;
    }

    /**
     * One slot for each of the 0x10000 char values maps every secondary code of a key to its
     * primary code, and 0 means no mapping. For a key with codes {97, 224, 225}, slots 224 and 225
     * both become 97. A later key overwrites an earlier one sharing a code, and a code outside 0
     * to 0xFFFF throws.
     */
    public int[] createNormalTable(Keyboard kbd)
    {
        int[] table = new int[0x10000];
        for (int i = 0; i < table.length; ++i)
            table[i] = 0;

        List<Keyboard.Key> keys = kbd.getKeys();
        for (Keyboard.Key key : keys) {
            if (key.codes.length > 0) {
                int n = key.codes[0];
                for (int i = 1; i < key.codes.length; ++i)
                    table[key.codes[i]] = n;
            }
        }
        return table;
    }

    public static float distance(Point a, Point b)
    {
        int dx = b.x - a.x;
        int dy = b.y - a.y;
        return (float)Math.sqrt(dx*dx + dy*dy);
    }

    /**
     * Scales x by a width stretched toward the larger key side by a third, and y by the key
     * height. A 40 by 70 key gives 40 + 30/3 = 50. It then returns how far the key centre lies
     * from line AB in those key-sized units.
     */
    public static float distanceFromKey(Keyboard.Key key, Point a, Point b)
    {
        float maxkey = Math.max(key.width, key.height);
        float maxwidth = key.width + (maxkey - key.width) / 3;

        PointF scaledA = new PointF(a.x / maxwidth, (float)a.y / key.height);
        PointF scaledB = new PointF(b.x / maxwidth, (float)b.y / key.height);
        PointF centre = new PointF((key.x + key.width / 2.0f) / maxwidth,
                                   (key.y + key.height / 2.0f)/ key.height);
        return distance2Line(scaledA, scaledB, centre);
    }

    /**
     * Perpendicular distance from P to the infinite line through A and B: the cross product's size
     * divided by the length of AB. When A equals B both parts are 0 and the result is NaN.
     */
    public static float distance2Line(PointF A, PointF B, PointF P)
    {
        double nlen = Math.sqrt((B.x - A.x)*(B.x - A.x) + (B.y - A.y)*(B.y - A.y));
        return (float)(Math.abs((P.x - A.x)*(B.y - A.y) - (P.y - A.y)*(B.x - A.x)) / nlen);
    }

    /**
     * Returns the direction from a to b in radians, in the range 0 up to 2π, using y as given. A
     * zero x is nudged to 0.0001 to avoid dividing by zero. For b - a = (-1, -1), atan gives π/4,
     * the negative x makes it 3π/4 and the negative y makes it 5π/4.
     */
    public static float angle(Point a, Point b)
    {
        double x = b.x - a.x;
        double y = b.y - a.y;

        if (x == 0)
            x = 0.0001;
        double theta = Math.atan(Math.abs(y/x));
        if (x < 0)
            theta = Math.PI - theta;
        if (y < 0)
            theta = 2 * Math.PI - theta;

        return (float)theta;
    }

    /**
     * Returns -1 when no pointer in the event has that id.
     */
    public static int getPointerIndex(MotionEvent event, int pointerId)
    {
        for (int i = 0; i < event.getPointerCount(); ++i) {
            if (event.getPointerId(i) == pointerId)
                return i;
        }
        return -1;
    }

    /**
     * Binds a checkbox to a preference item.
     * 
     * @param activity the activity.
     * @param id the preference item id.
     * @param prefs the preference store name.
     * @param key the preference key name.
     * @param initialValue the value used when the preference is not set.
     */
    public static void bindCheckBoxedItem(Activity activity, int id,
                                          final String prefs, final String key, boolean initialValue)
    {
        // The click listener holds the activity weakly and skips saving once it is gone.
        final WeakReference<Activity> weakActivity = new WeakReference<Activity>(activity);

        // Only direct children are searched, and only the first CheckBox found is bound.
        RelativeLayout item = (RelativeLayout)activity.findViewById(id);
        CheckBox cb = null;
        for (int index = 0; index < item.getChildCount(); ++index) {
            View view = item.getChildAt(index);
            if (view instanceof CheckBox) {
                cb = (CheckBox)view;

                // Touches on the checkbox are passed to the row and consumed, so the box never
                // toggles itself and every toggle goes through the row's click handler.
                cb.setOnTouchListener(new View.OnTouchListener() {
                        public boolean onTouch(View view, MotionEvent event) {
                            item.onTouchEvent(event);
                            return true;
                        }});

                boolean value = activity.getSharedPreferences(prefs, Context.MODE_PRIVATE).
                    getBoolean(key, initialValue);

                cb.setChecked(value);
                break;
            }
        }

        if (cb != null) {
            final CheckBox box = cb;
            // With no checkbox in the row, no click handler is installed and the row does nothing.
            item.setOnClickListener(new View.OnClickListener() {
                    @Override
					public void onClick(View v) {
                        Activity activity = Utils.getActivity(weakActivity);
                        if (activity != null) {
                            // Flips the box and writes the new value straight away with commit, so
                            // the preference always matches what is shown.
                            boolean value = !box.isChecked();
                            box.setChecked(value);
                            activity.
                                getSharedPreferences(prefs, Context.MODE_PRIVATE).edit().
                                putBoolean(key, value).commit();
                        }
                    }});
        }
    }

    /**
     * Walks the whole subtree, so every descendant takes the same enabled state.
     */
    public static void setEnabled(View view, boolean enabled)
    {
        view.setEnabled(enabled);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup)view;
            for (int i = 0; i < group.getChildCount(); ++i)
                setEnabled(group.getChildAt(i), enabled);
        }
    }

    /**
     * Start the market application and view the application
     * @param context the context
     * @param newTask if true, a new task is created. Otherwise,
     *   the current task displays the page.
     */
    public static void upgrade(Context context, boolean newTask)
    {
        // If no app handles the store address, the browser address is tried instead; a failure
        // there is not caught and reaches the caller.
        try {
            String url = context.getResources().getString(R.string.google_play_app_url);
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            if (newTask)
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }
        catch (ActivityNotFoundException ex){
            String url = context.getResources().getString(R.string.browser_app_url);
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            if (newTask)
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }
    }

    /**
     * Swaps each paired symbol for its mirror so it points the right way in right-to-left text;
     * any other character comes back unchanged.
     */
    public static char flipRtlSymbols(char ch)
    {
        switch (ch) {
        case 0x00AB: // LEFT-POINTING DOUBLE ANGLE QUOTATION MARK
            ch = 0x00BB; break; // RIGHT-POINTING DOUBLE ANGLE QUOTATION MARK

        case 0x00BB: // RIGHT-POINTING DOUBLE ANGLE QUOTATION MARK
            ch = 0x00AB; break; // LEFT-POINTING DOUBLE ANGLE QUOTATION MARK

        case ')':
            ch = '('; break;

        case '(':
            ch = ')'; break;

        case '{':
            ch = '}'; break;

        case '}':
            ch = '{'; break;

        case '<':
            ch = '>'; break;

        case '>':
            ch = '<'; break;

        case '[':
            ch = ']'; break;

        case ']':
            ch = '['; break;
        }

        return ch;
    }

    static Activity getActivity(WeakReference<Activity> weak)
    {
        // Returns null for a missing reference as well as for a cleared one.
        return (weak == null) ? null : weak.get();
    }

    static Context getContext(WeakReference<Context> weak)
    {
        return (weak == null) ? null : weak.get();
    }

    /**
     * A utility function that completely unbinds a view from its content.
     * @param view the view to unbind.
     */
    static void unbindDrawables(View view)
    {
        // Clears only background drawable callbacks, recursing into children before removing them
        // all, so the tree can be collected.
        if (view != null) {
            if (view.getBackground() != null) {
                view.getBackground().setCallback(null);
            }
            if (view instanceof ViewGroup) {
                for (int i=0; i < ((ViewGroup) view).getChildCount(); i++) {
                    unbindDrawables(((ViewGroup) view).getChildAt(i));
                }
                ((ViewGroup) view).removeAllViews();
            }
        }
    }
}
