/*
 * Starts the splash screen under Robolectric and lets its delayed hand-off run. It then builds the
 * main screen from the intent the splash started and prints the title, the tab drawn in the
 * selected colour, and each saved recording's row or the no-recordings text. Nothing is asserted.
 */
package com.zalvinor.callrecorderpra;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app with Robolectric as its host, as a phone would from the launcher, and prints the
 * main screen. Run it with: mvn -q test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

	@Test
	public void start() {
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		// Runs the splash's delayed work by moving the main looper three seconds on; before that
		// the splash has started nothing.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		CallRecordingAppActivity main = Robolectric.buildActivity(CallRecordingAppActivity.class,
				shadowOf(splash).getNextStartedActivity()).setup().get();

		System.out.println(((TextView) main.findViewById(R.id.txtTitle)).getText());
		int selected = main.getResources().getColor(R.color.buttonSelect);
		for (int id : new int[] { R.id.txtAll, R.id.txtFavourite, R.id.txtIncoming, R.id.txtOutgoing }) {
			TextView tab = (TextView) main.findViewById(id);
			// A tab counts as selected when its background colour equals buttonSelect; a
			// background that is not a ColorDrawable would fail the cast.
			if (((ColorDrawable) tab.getBackground()).getColor() == selected) {
				System.out.println("Tab: " + tab.getText());
			}
		}
		ListView list = (ListView) main.findViewById(R.id.lstRecorderList);
		if (list.getVisibility() != View.VISIBLE || list.getAdapter() == null) {
			System.out.println(main.getString(R.string.No_recordings));
			return;
		}
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// A null convertView makes the adapter inflate a fresh row for each position.
			View row = list.getAdapter().getView(i, null, list);
			System.out.println(text(row, R.id.txtTitle) + " | " + text(row, R.id.txtNumber) + " | "
					+ text(row, R.id.txtTime) + " | " + text(row, R.id.txtDateTime));
		}
	}

	private static CharSequence text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText();
	}
}
