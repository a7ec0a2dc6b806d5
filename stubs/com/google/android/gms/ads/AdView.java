/*
 * Stand-in for Google's ads library, which no registry here serves: an empty banner that shows no
 * ad and only logs what it was asked.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.FrameLayout;

public class AdView extends FrameLayout {

	public AdView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Loads nothing, unlike Google's banner.
	 */
	public void loadAd(AdRequest adRequest) {
		Log.i("AdView", "stand-in: no banner loaded");
	}
}
