/*
 * Shows the preference screen defined in R.xml.preference and opens the AboutUS activity when the
 * preference with key "aboutus" is tapped.
 */
package com.zalvinor.callrecorderpra;

import android.content.Intent;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceActivity;

public class SettingsActivity extends PreferenceActivity {

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    addPreferencesFromResource(R.xml.preference);

    Preference aboutUs = findPreference("aboutus");
    aboutUs.setOnPreferenceClickListener(new OnPreferenceClickListener() {
      @Override
      public boolean onPreferenceClick(Preference preference) {

        startActivity(new Intent(SettingsActivity.this, AboutUS.class));

        // Returning true marks the click as handled, so no further handling runs.
        return true;
      }

    });

  }

}
