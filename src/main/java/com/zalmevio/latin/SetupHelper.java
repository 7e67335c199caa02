/*
 * Guides the user through two system steps, enabling this package's input method and making
 * LatinIME the default, and shows the status of each on screen. onCreate sets the titles and texts
 * and wires the rows: the enable row opens the system input method settings, the select row opens
 * the system picker, and the closing row ends the activity. Each time the window regains focus,
 * onWindowFocusChanged calls isInputMethodEnabled and isInputMethodSelected and refreshes the
 * texts, checkboxes and row visibility. This is how the display catches up after the user returns
 * from either system screen.
 */
package com.zalmevio.latin;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.List;

public class SetupHelper extends Activity {
    private boolean askUninstall = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Called before setContentView, so it runs before this activity's own layout is set.
        Eula.showEula(this);
        setContentView(R.layout.setup_helper);
        TextView title = (TextView) findViewById(R.id.textSetupTitle);
        // Demo variants are set for every text here, and onWindowFocusChanged later overwrites the
        // two body texts with status-specific wording.
        title.setText(R.string.setup_title_demo);
        TextView enableTitle = (TextView) findViewById(R.id.textEnableZalmevioTitle);
        enableTitle.setText(R.string.setup_enable_title_demo);
        TextView enable = (TextView) findViewById(R.id.textEnableZalmevio);
        enable.setText(R.string.setup_enable_demo);
        TextView selectTitle = (TextView) findViewById(R.id.textSelectZalmevioTitle);
        selectTitle.setText(R.string.setup_select_title_demo);
        TextView select = (TextView) findViewById(R.id.textSelectZalmevio);
        select.setText(R.string.setup_select_demo);
        // Declared final so the checkbox touch listener below can forward events to this row.
        final RelativeLayout enableRow = (RelativeLayout) findViewById(R.id.itemEnableZalmevio);
        enableRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens the system input method settings. Enabling happens there, outside this
                // activity.
                SetupHelper.this.startActivity(new Intent(Settings.ACTION_INPUT_METHOD_SETTINGS));
            }
        });
        CheckBox cbe = (CheckBox) findViewById(R.id.cbEnableZalmevio);
        // Touches on the checkbox are handled by its row
        cbe.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Forwarding the raw event lets the row show its pressed state and fire its click
                // listener on release. Returning true consumes the event, so the checkbox never
                // toggles itself and its check mark comes only from the queried state.
                enableRow.onTouchEvent(event);
                return true;
            }
        });
        final RelativeLayout selectRow = (RelativeLayout) findViewById(R.id.itemSelectZalmevio);
        selectRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The picker is a system dialog, and the choice is read back when this window
                // regains focus.
                InputMethodManager imm = (InputMethodManager) SetupHelper.this.getSystemService(INPUT_METHOD_SERVICE);
                imm.showInputMethodPicker();
            }
        });
        CheckBox cbs = (CheckBox) findViewById(R.id.cbSelectZalmevio);
        cbs.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Same forwarding as for the enable checkbox, here to the select row.
                selectRow.onTouchEvent(event);
                return true;
            }
        });
        LinearLayout blessing = (LinearLayout) findViewById(R.id.itemBlessing);
        blessing.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SetupHelper.this.finish();
            }
        });
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Runs only on gaining focus, which happens on first display after onCreate and again
        // after returning from the settings screen or the picker dialog.
        if (hasFocus) {
            boolean selected = isInputMethodSelected();
            boolean enabled = isInputMethodEnabled();
            // Because releaseStrings is fixed at false, each ternary below picks the _demo string.
            boolean releaseStrings = false;
            TextView tve = (TextView) findViewById(R.id.textEnableZalmevio);
            if (enabled) {
                tve.setText(getResources().getText(releaseStrings ? R.string.setup_enabled : R.string.setup_enabled_demo));
            } else if (Build.VERSION.RELEASE.startsWith("2")) {
                tve.setText(getResources().getText(releaseStrings ? R.string.setup_enable_old : R.string.setup_enable_old_demo));
            } else {
                tve.setText(getResources().getText(releaseStrings ? R.string.setup_enable : R.string.setup_enable_demo));
            }
            TextView tvs = (TextView) findViewById(R.id.textSelectZalmevio);
            if (selected) {
                tvs.setText(getResources().getText(releaseStrings ? R.string.setup_selected : R.string.setup_selected_demo));
            } else {
                tvs.setText(getResources().getText(releaseStrings ? R.string.setup_select : R.string.setup_select_demo));
            }
            CheckBox cbe = (CheckBox) findViewById(R.id.cbEnableZalmevio);
            cbe.setChecked(enabled);
            CheckBox cbs = (CheckBox) findViewById(R.id.cbSelectZalmevio);
            cbs.setChecked(selected);
            RelativeLayout select = (RelativeLayout) findViewById(R.id.itemSelectZalmevio);
            // Selecting depends on enabling, so the select row's state follows enabled, not
            // selected.
            Utils.setEnabled(select, enabled);
            LinearLayout blessing = (LinearLayout) findViewById(R.id.itemBlessing);
            // The closing row appears only once this keyboard is selected, and the privacy note
            // only until it is enabled.
            blessing.setVisibility(selected ? View.VISIBLE : View.GONE);
            LinearLayout privacy = (LinearLayout) findViewById(R.id.itemPrivacy);
            privacy.setVisibility(!enabled ? View.VISIBLE : View.GONE);
        }
    }

    public boolean isInputMethodEnabled() {
        InputMethodManager im = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        if (im != null) {
            List<InputMethodInfo> inputMethods = im.getEnabledInputMethodList();
            if (inputMethods == null || inputMethods.size() == 0) {
                return false;
            }
            for (InputMethodInfo imi : inputMethods) {
                // Any enabled input method whose component belongs to this package counts,
                // whatever its class. Null entries, components or package names are skipped
                // instead of throwing.
                if (imi != null && imi.getComponent() != null && imi.getComponent().getPackageName() != null && imi.getComponent().getPackageName().equals(getPackageName())) {
                    return true;
                }
            }
            return false;
        }
        return false;
    }

    public boolean isInputMethodSelected() {
        // The default input method is stored as a flattened component string, and a missing or
        // empty value means no default is set.
        String id = Settings.Secure.getString(getContentResolver(), Settings.Secure.DEFAULT_INPUT_METHOD);
        if (id == null || id.length() == 0) {
            return false;
        }
        // Returns null when the string has no package/class separator, and that case counts as not
        // selected.
        ComponentName defaultInputMethod = ComponentName.unflattenFromString(id);
        if (defaultInputMethod == null) {
            return false;
        }
        // Unlike the enable check, this requires the exact LatinIME component, so a different
        // input method from this package being the default still gives false.
        ComponentName myInputMethod = new ComponentName(this, LatinIME.class);
        return myInputMethod.equals(defaultInputMethod);
    }

    /**
     * Reports whether a package with the given name is installed, because the lookup throws
     * NameNotFoundException when it is not.
     */
    public boolean isPackageExists(String targetPackage) {
        try {
            PackageManager pm = getPackageManager();
            // Only whether the lookup throws matters.
            pm.getPackageInfo(targetPackage, PackageManager.GET_META_DATA);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
