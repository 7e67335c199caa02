/*
 * Shows the tutorial as a swipeable gallery of images in the order of mImageIds. The nested
 * ImageAdapter builds one image view per slide. A tap or long press on any slide but the last
 * moves the gallery one slide to the right by feeding it a right D-pad key; on the last slide it
 * closes the activity.
 */
package com.zalmevio.latin;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;

import java.lang.ref.WeakReference;

public class Tutorial extends Activity
{

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tutorial);

        // Declared final because both anonymous listeners below call back into it to advance the
        // slides.
        final Gallery gallery = findViewById(R.id.gallery);
        gallery.setAdapter(new ImageAdapter(this));

        // Set the duration of the animation
        gallery.setAnimationDuration(1000);

        gallery.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView parent, View v, int position, long id) {
				// With the 26 entries in mImageIds the last position is 25; only that slide closes
				// the tutorial, and every other one advances by one.
				if (position == mImageIds.length - 1)
					finish();
				else
					gallery.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, null);
				// Returning true marks the long press as handled, so it is not also treated as a
				// plain tap.
				return true;
			}
		});

        gallery.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView parent, View v, int position, long id) {
				// Same rule as the long press, so either gesture on the final slide ends the
				// tutorial.
				if (position == mImageIds.length - 1)
					finish();
				else
					gallery.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, null);
				}
		});
    }

    /**
     * The order of this array is the slide order, and its length sets both getCount and which
     * position counts as the last slide.
     */
    public static Integer[] mImageIds = {
        R.drawable.t01_intro,
        R.drawable.t02_make,
        R.drawable.t03_make_m,
        R.drawable.t04_make_a,
        R.drawable.t05_make_k,
        R.drawable.t06_make_e,
        R.drawable.t07_make_raise,
        R.drawable.t08_make_done,
        R.drawable.t09_make_tip1,
        R.drawable.t10_make_tip2,
        R.drawable.t10_make_tip2b,
        R.drawable.t11_make_tip3,
        R.drawable.t12_me,
        R.drawable.t13_me_m,
        R.drawable.t14_me_e,
        R.drawable.t15_me_raise,
        R.drawable.t16_laugh,
        R.drawable.t17_laugh_la,
        R.drawable.t18_laugh_ugh,
        R.drawable.t19_laugh_raise,
        R.drawable.t20_again,
        R.drawable.t21_again_a,
        R.drawable.t22_again_gin,
        R.drawable.t23_again_raise,
        R.drawable.t24_again_done,
        R.drawable.t25_end
    };

    // Defines a BaseAdapter for the Gallery
    public class ImageAdapter extends BaseAdapter
    {
        /**
         * Resource id read from the first attribute of the Tutorial styleable; it is 0 when the
         * theme does not set it.
         */
        int mGalleryItemBackground;
        /**
         * Held weakly so the adapter alone does not keep the context reachable; getView copes with
         * it having been cleared.
         */
        private WeakReference<Context> mContext;

        public ImageAdapter(Context c)
        {
            mContext = new WeakReference<Context>(c);
            // The typed array must be recycled once read, which is why the id is copied into a
            // field first.
            TypedArray attr = c.obtainStyledAttributes(R.styleable.Tutorial);
            mGalleryItemBackground = attr.getResourceId(0, 0);
            attr.recycle();
        }

        @Override
        public int getCount() {
            return mImageIds.length;
        }

        @Override
        public Object getItem(int position) {
            // Item and id are both just the position, because the data is the static array itself.
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        // Returns a new ImageView to be displayed.
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ImageView imageView;
            // When the context is gone there is nothing to build the view with, so null is
            // returned.
            Context context = Utils.getContext(mContext);
            if (context == null)
                return null;

            // convertView is never reused, so each call builds a fresh ImageView.
            imageView = new ImageView(context);
            imageView.setImageResource(mImageIds[position]);

			imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            imageView.setBackgroundResource(mGalleryItemBackground);

            return imageView;
        }
    }
}
