package com.zalvinor.callrecorderpra;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

/**
 * Counts the app's launches and, when its caller allows it, asks once the user has launched the
 * app often enough to rate it on its store page.
 */
public class Appirater {

	public static final String PREFS_NAME = "Appirater";
	public static final String LAUNCH_COUNT = "launch_count";
	public static final String ANSWERED = "answered";
	public static final int LAUNCHES_UNTIL_PROMPT = 5;

	private final Context context;

	public Appirater(Context context) {
		this.context = context;
	}

	/**
	 * Counts this launch. The rating dialog shows only when canPrompt is true, enough launches are
	 * counted and the user has not answered it before.
	 */
	public void appLaunched(boolean canPrompt) {
		final SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		int launches = prefs.getInt(LAUNCH_COUNT, 0) + 1;
		// Saved before the checks below, so every launch counts even when no dialog may show.
		prefs.edit().putInt(LAUNCH_COUNT, launches).commit();

		// With LAUNCHES_UNTIL_PROMPT at 5, the fifth counted launch is the first that can ask.
		if (!canPrompt || launches < LAUNCHES_UNTIL_PROMPT || prefs.getBoolean(ANSWERED, false)) {
			return;
		}

		new AlertDialog.Builder(context)
				.setTitle(R.string.Rate_title)
				.setMessage(R.string.Rate_message)
				.setPositiveButton(R.string.Rate_now, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// Either button marks the prompt answered, so it never shows again.
						prefs.edit().putBoolean(ANSWERED, true).commit();
						// The market URI names this app by its own package name.
						context.startActivity(new Intent(Intent.ACTION_VIEW,
								Uri.parse("market://details?id=" + context.getPackageName())));
					}
				})
				.setNegativeButton(R.string.Rate_no, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						prefs.edit().putBoolean(ANSWERED, true).commit();
					}
				})
				.show();
	}

}
