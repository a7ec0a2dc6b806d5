package com.zalvinor.callrecorderpra;

import android.app.Activity;
import android.os.Bundle;

/**
 * Shows the app's name and a line about it; SettingsActivity opens it from the "aboutus"
 * preference.
 */
public class AboutUS extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// All content comes from the about layout; this activity has no logic.
		setContentView(R.layout.about);
	}

}
