/*
 * Stand-in for Google's ads library, which no registry here serves: an interstitial that shows no
 * ad and only logs what it was asked.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.util.Log;

public class InterstitialAd {
	private String adUnitId;

	public InterstitialAd(Context context) {
	}

	public void setAdUnitId(String adUnitId) {
		this.adUnitId = adUnitId;
	}

	public void loadAd(AdRequest adRequest) {
		Log.i("InterstitialAd", "stand-in: nothing loaded for ad unit '" + adUnitId + "'");
	}

	/**
	 * Shows nothing, unlike Google's interstitial.
	 */
	public void show() {
		Log.i("InterstitialAd", "stand-in: no ad to show");
	}
}
