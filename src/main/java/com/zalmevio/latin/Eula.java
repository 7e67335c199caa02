/*
 * Shows the licence once, with the accepted flag held in a private preferences file. Until that
 * flag is set, each call builds a dialog that cannot be cancelled, so the user must pick a button.
 * Accept stores the flag. Refuse finishes the activity and stores nothing, so the dialog comes
 * back next time. The message is the raw licence resource read as UTF-8.
 */
package com.zalmevio.latin;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * The licence, shown until the user accepts it; refusing it closes the activity.
 */
public class Eula {
	private static final String PREFERENCES_EULA = "eula";
	private static final String PREFERENCES_EULA_ACCEPTED = "eula.accepted";

	public static void showEula(final Activity activity) {
		final SharedPreferences preferences = activity.getSharedPreferences(PREFERENCES_EULA, Activity.MODE_PRIVATE);
		if (preferences.getBoolean(PREFERENCES_EULA_ACCEPTED, false)) {
			return;
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle(R.string.eula_title);
		builder.setCancelable(false);
		builder.setMessage(readEula(activity));
		builder.setPositiveButton(R.string.eula_accept, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// commit writes at once, so a restart right after still sees the acceptance.
				preferences.edit().putBoolean(PREFERENCES_EULA_ACCEPTED, true).commit();
			}
		});
		builder.setNegativeButton(R.string.eula_refuse, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				activity.finish();
			}
		});
		builder.create().show();
	}

	private static String readEula(Activity activity) {
		try (InputStream is = activity.getResources().openRawResource(R.raw.eula)) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			for (int n; (n = is.read(buffer)) > 0; ) {
				out.write(buffer, 0, n);
			}
			return out.toString("UTF-8");
		} catch (IOException e) {
			// A failed read still shows the dialog, with an empty message.
			e.printStackTrace();
			return "";
		}
	}
}
