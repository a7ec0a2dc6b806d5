/*
 * Shows a splash layout for three seconds, then opens CallRecordingAppActivity and finishes. First
 * it maps the device language to one of the listed locales, defaulting to English, and applies
 * that locale to the process default and to this context's resources. finishFlag makes the
 * countdown's launch and onDestroy's cancel exclude each other, so leaving the splash early does
 * not open the main screen.
 */
package com.zalvinor.callrecorderpra;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.Log;
import android.view.Window;

import java.util.Locale;

public class SplashActivity extends Activity {

	private boolean finishFlag = false;
	private CountDownTimer counter;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.splash);

		try {

			String language = "en";

			Locale defaultLocale = Locale.getDefault();

			Log.e("Language code:- ", defaultLocale.getLanguage());

			// Language codes not listed below fall back to "en".
			if (defaultLocale.getLanguage().equals("ar")) {
				language = "ar";
			} else if (defaultLocale.getLanguage().equals("de")) {
				language = "de";
			} else if (defaultLocale.getLanguage().equals("en")) {
				language = "en";
			} else if (defaultLocale.getLanguage().equals("es")) {
				language = "es";
			} else if (defaultLocale.getLanguage().equals("fr")) {
				language = "fr";
			} else if (defaultLocale.getLanguage().equals("he")
					|| defaultLocale.getLanguage().equals("iw")) {
				language = "he";
			} else if (defaultLocale.getLanguage().equals("it")) {
				language = "it";
			} else if (defaultLocale.getLanguage().equals("ja")) {
				language = "ja";
			} else if (defaultLocale.getLanguage().equals("ko")) {
				language = "ko";
			} else if (defaultLocale.getLanguage().equals("pt")) {
				language = "pt";
			} else if (defaultLocale.getLanguage().equals("ru")) {
				language = "ru";
			} else if (defaultLocale.getLanguage().equals("zh_CN")
					|| defaultLocale.getLanguage().equals("zh")) {
				language = "zh_CN";
			} else if (defaultLocale.getLanguage().equals("zh_TW")) {
				language = "zh_TW";
			}

			Log.i("Default Locale: ", language);

			// "zh_CN" splits into language "zh" and country "CN"; a plain code such as "de" gets
			// an empty country.
			String[] languageAndRegion = language.split("_");
			Locale myLocale = new Locale(languageAndRegion[0],
					languageAndRegion.length > 1 ? languageAndRegion[1] : "");
			Locale.setDefault(myLocale);
			Configuration config = new Configuration();
			config.locale = myLocale;
			// Changes only the resources seen by this process; the system language setting is left
			// as it is.
			getBaseContext().getResources().updateConfiguration(config,
					getBaseContext().getResources().getDisplayMetrics());

		} catch (Exception ex) {
			Log.e("Getting Device ID:- Error", ex.toString());
		}

		// Runs for 3000 ms with 1000 ms ticks; onTick does nothing, and only onFinish acts.
		counter = new CountDownTimer(3000, 1000) {

			@Override
			public void onTick(long millisUntilFinished) {

			}

			@Override
			public void onFinish() {
				if (!finishFlag) {
					startActivity(new Intent(SplashActivity.this,
							CallRecordingAppActivity.class));
					finish();
				}
				finishFlag = true;
			}
		};
		counter.start();
	}

	@Override
	protected void onDestroy() {
		// If the splash is destroyed before the countdown ends, the timer is cancelled. Setting
		// the flag also stops any onFinish that still arrives from starting the main activity.
		if (!finishFlag) {
			counter.cancel();
		}
		finishFlag = true;
		super.onDestroy();
	}

}
