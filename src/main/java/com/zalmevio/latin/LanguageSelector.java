/*
 * Lists every keyboard from KeyboardConfig.getKeyboards, sorted by name, each row showing the
 * keyboard's label and a check box bound to its enabled flag. Tapping a row flips the box and
 * stores the new flag at once. The default keyboard's row and box are disabled, matching
 * isKeyboardEnabled, which reports it enabled regardless of preferences.
 */
package com.zalmevio.latin;

import android.app.ListActivity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.Comparator;
import java.util.List;

import org.xmlpull.v1.XmlPullParserException;

public class LanguageSelector extends ListActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.language_selector);
		
		List<String> languages = KeyboardConfig.getKeyboards(this);
		
        LanguageAdapter adapter = new LanguageAdapter(this, languages);
        
        adapter.sort(new Comparator<String>() {
			@Override
			public int compare(String lhs, String rhs) {
				return lhs.compareTo(rhs);
			}
		});
        
        setListAdapter(adapter);        

	}

	class LanguageAdapter extends ArrayAdapter<String> {

		/**
		 * Held weakly; once the context is gone getView returns null and the click handler does
		 * nothing.
		 */
		private WeakReference<Context> mCtx;
		private LayoutInflater mInflater;
		private List<String> mLanguages;
		
        public LanguageAdapter(Context ctx, List<String> languages) {
	        super(ctx, R.layout.language_row, languages);
	        mCtx = new WeakReference<Context>(ctx);
	        mInflater = LayoutInflater.from(ctx);
	        mLanguages = languages;
        }

        /**
         * Rows are reused through convertView, but each call parses the keyboard's XML again to
         * get its label and name.
         */
        public View getView(int position, View convertView, ViewGroup parent) {
	        if (convertView == null) {
	        	convertView = mInflater.inflate(R.layout.language_row, parent, false);	                         
            }
            
    		Context ctx = Utils.getContext(mCtx);
    		
    		if (ctx == null) {
    			return null;
    		}

            try {
            	
            	final String name = mLanguages.get(position);
            	
        		final KeyboardConfig entry = KeyboardConfig.getKeyboard(ctx, name);

        		final CheckBox checkBox;
        		
        		boolean enabled = KeyboardConfig.isKeyboardEnabled(ctx, entry.name);
        		boolean notDefault = !KeyboardConfig.getDefaultKeyboard(ctx).equals(entry.name);
        		
        		TextView tv = (TextView)convertView.findViewById(R.id.labelSelectLanguage);
        		
        		tv.setText(entry.label);
        		
                final RelativeLayout lay = (RelativeLayout)convertView.findViewById(R.id.itemSelectLanguage);
                
                checkBox = (CheckBox)convertView.findViewById(R.id.checkBoxSelectLanguage);
                
                // Disabling the row for the default keyboard stops clicks from reaching the
                // listener set below.
                lay.setEnabled(notDefault);
                
                lay.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						
			    		Context ctx = Utils.getContext(mCtx);

			    		if (ctx == null) {
			    			return;
			    		} 
			    		
						// The new state is the opposite of what the box shows; it is applied to
						// the box and written to preferences together.
						boolean enabled = !checkBox.isChecked();
				
		        		checkBox.setChecked(enabled);
		        		KeyboardConfig.setKeyboardEnabled(ctx, name, enabled);
						
					}
					
				});
                
                
                checkBox.setEnabled(notDefault);

        		checkBox.setChecked(enabled);
        		              
                // Touches on the check box are handled by the whole row
                checkBox.setOnTouchListener(new View.OnTouchListener() {
					
					@Override
					public boolean onTouch(View v, MotionEvent event) {
						
						// Returning true consumes the event so the box never toggles itself; the
						// row handles the touch, and its click listener does the one toggle.
						lay.onTouchEvent(event);
						
						return true;
						
					}
					
				});
        				
            } catch (XmlPullParserException e) {
				// A keyboard whose XML cannot be read yields a null row instead of a half-filled
				// one.
				convertView = null;
				e.printStackTrace();
				
			} catch (IOException e) {
				convertView = null;
				e.printStackTrace();
			}
            
            return convertView;
            
        }

	}
	
}
