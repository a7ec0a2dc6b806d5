/*
 * Drives each screen through Robolectric as a user would: the splash's timed hand-off and language
 * choice, the main list and its tabs, and the on/off button. It also covers the per-row action
 * dialog, settings and the about screen, auto-cleaning, the reminder alarm and the rating prompt.
 * Test data is written straight into the app's shared preferences as the same Gson JSON list the
 * app keeps, with real temporary files as recording paths, and results are read back from there.
 * Each launch builds a new main activity, so launching again is how a test sees what the screen
 * loads from saved state.
 */
package com.zalvinor.callrecorderpra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.preference.ListPreference;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.zalvinor.callrecorderpra.data.CallRecordingDetail;
import com.zalvinor.callrecorderpra.data.CallRecordingSettings;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private Application app;

	@Before
	public void freshProcess() {
		app = RuntimeEnvironment.getApplication();
		// The main activity's static state survives between tests in one JVM, so it is cleared to
		// start each test as a fresh process.
		CallRecordingAppActivity.preferences = null;
		CallRecordingAppActivity.recordFlag = false;
	}

	@Test
	public void splashOpensMainScreenAfterThreeSecondsInTheDeviceLanguage() {
		// The splash changes the default locale, so it is saved here and restored in finally for
		// the tests that follow.
		Locale before = Locale.getDefault();
		try {
			Locale.setDefault(new Locale("nl"));
			SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
			// Dutch is expected to fall back to English, while German and simplified Chinese below
			// are kept as set.
			assertEquals("en", Locale.getDefault().getLanguage());
			// At 2.9 s nothing has started; another 0.2 s crosses the 3 s mark, so the main screen
			// opens and the splash finishes.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2900));
			assertNull(shadowOf(splash).peekNextStartedActivity());

			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
			assertEquals(CallRecordingAppActivity.class.getName(),
					shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
			assertTrue(splash.isFinishing());

			Locale.setDefault(Locale.GERMAN);
			Robolectric.buildActivity(SplashActivity.class).setup();
			assertEquals("de", Locale.getDefault().getLanguage());

			Locale.setDefault(Locale.SIMPLIFIED_CHINESE);
			Robolectric.buildActivity(SplashActivity.class).setup();
			assertEquals(Locale.SIMPLIFIED_CHINESE, Locale.getDefault());
		} finally {
			Locale.setDefault(before);
		}
	}

	@Test
	public void mainScreenListsSavedRecordingsOrShowsThatThereAreNone() {
		CallRecordingAppActivity main = launch();
		// With nothing saved, the empty-state frame shows and the list is gone; once two entries
		// are saved, the two views swap.
		assertEquals(View.VISIBLE, main.findViewById(R.id.frameMiddleLayout).getVisibility());
		assertEquals(View.GONE, list(main).getVisibility());

		save(recording(1, "Alice", true, false, 0), recording(2, null, false, false, 0));
		main = launch();
		assertEquals(View.GONE, main.findViewById(R.id.frameMiddleLayout).getVisibility());
		assertEquals(View.VISIBLE, list(main).getVisibility());
		// An entry with a null name is expected to show xxx as its title.
		assertEquals(Arrays.asList("Alice", "xxx"), names(main));
		// Row 1 is the second saved entry, whose number recording() builds from its index.
		assertEquals("555-0002", rowText(main, 1, R.id.txtNumber));
		assertEquals("00:42", rowText(main, 1, R.id.txtTime));
	}

	@Test
	public void onOffButtonStartsAndStopsTheRecorderAndIsRestoredOnLaunch() {
		CallRecordingAppActivity main = launch();
		TextView title = (TextView) main.findViewById(R.id.txtTitle);
		// Each click toggles the recorder: on starts the service and saves recordingFlag true, and
		// off stops it and saves false.
		main.findViewById(R.id.btnOnOff).performClick();
		assertEquals(MyCallRecordingService.class.getName(),
				shadowOf(main).getNextStartedService().getComponent().getClassName());
		assertEquals(main.getString(R.string.Recorder_On_Message), title.getText().toString());
		assertTrue(savedSettings().recordingFlag);

		main.findViewById(R.id.btnOnOff).performClick();
		assertEquals(MyCallRecordingService.class.getName(),
				shadowOf(main).getNextStoppedService().getComponent().getClassName());
		assertEquals(main.getString(R.string.Recorder_Off_Message), title.getText().toString());
		assertFalse(savedSettings().recordingFlag);

		main.findViewById(R.id.btnOnOff).performClick();
		// Clearing the static flag after switching on again makes the next launch rely on the
		// saved settings, which must restore the flag, the on title and a started service.
		CallRecordingAppActivity.recordFlag = false;
		main = launch();
		assertTrue(CallRecordingAppActivity.recordFlag);
		assertEquals(main.getString(R.string.Recorder_On_Message),
				((TextView) main.findViewById(R.id.txtTitle)).getText().toString());
		assertNotNull(shadowOf(main).getNextStartedService());
	}

	@Test
	public void tabsFilterTheList() {
		save(recording(1, "Fav", true, true, 0), recording(2, "In", true, false, 0),
				recording(3, "Out", false, false, 0));
		CallRecordingAppActivity main = launch();

		main.findViewById(R.id.txtFavourite).performClick();
		assertEquals(Arrays.asList("Fav"), names(main));
		main.findViewById(R.id.txtIncoming).performClick();
		// The incoming tab shows every incoming entry, favourites included, so Fav appears here
		// too; outgoing shows only the one entry that is not incoming.
		assertEquals(Arrays.asList("Fav", "In"), names(main));
		main.findViewById(R.id.txtOutgoing).performClick();
		assertEquals(Arrays.asList("Out"), names(main));
		main.findViewById(R.id.txtAll).performClick();
		assertEquals(Arrays.asList("Fav", "In", "Out"), names(main));
	}

	@Test
	public void rowActionsPlayEmailEditDeleteAndFavourite() throws Exception {
		CallRecordingDetail first = recording(1, "Alice", true, false, 0);
		CallRecordingDetail second = recording(2, "Bob", false, false, 0);
		save(first, second);
		CallRecordingAppActivity main = launch();

		// pick(row, item) taps the row and then an item of its dialog. As these calls show, 0
		// plays, 1 emails, 2 edits the name, 3 deletes and 4 toggles favourite.
		pick(main, 0, 0);
		Intent play = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, play.getAction());
		assertEquals(Uri.fromFile(new File(first.path)), play.getData());
		assertEquals("audio/*", play.getType());

		pick(main, 1, 1);
		Intent chooser = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		// The mail attachment is expected as a file URI built from the raw path string, whereas
		// the play intent uses Uri.fromFile.
		assertEquals(Uri.parse("file://" + second.path), send.getParcelableExtra(Intent.EXTRA_STREAM));

		// Edit name, through EditActivity as the user types it
		pick(main, 1, 2);
		assertEquals("Robert", rename(main, "Bob", "Robert").get(1).name);
		assertEquals(Arrays.asList("Alice", "Robert"), names(main));
		pick(main, 1, 2);
		// Saving an empty name is expected to show xxx, the same as a null name.
		rename(main, "Robert", "");
		assertEquals(Arrays.asList("Alice", "xxx"), names(main));

		// Favourite flips the star and is saved
		pick(main, 1, 4);
		// Favourite state is checked both on the redrawn row's star and in the saved JSON.
		assertEquals(View.VISIBLE, row(main, 1).findViewById(R.id.imgFavourite).getVisibility());
		assertTrue(saved().get(1).isFav);
		pick(main, 1, 4);
		assertFalse(saved().get(1).isFav);

		// Delete takes the row, the saved entry and the file
		assertTrue(new File(first.path).exists());
		// Deleting row 0 leaves only the second entry, which keeps its own index 2 rather than
		// being renumbered, and removes the first file from disk.
		pick(main, 0, 3);
		assertEquals(Arrays.asList("xxx"), names(main));
		assertEquals(1, saved().size());
		assertEquals(2, saved().get(0).index);
		assertFalse(new File(first.path).exists());
	}

	@Test
	public void settingsHoldTheFourPreferencesAndOpenAboutUs() {
		CallRecordingAppActivity main = launch();
		main.findViewById(R.id.btnSettings).performClick();
		Intent intent = shadowOf(main).getNextStartedActivity();
		assertEquals(SettingsActivity.class.getName(), intent.getComponent().getClassName());

		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
		ListPreference cleaning = (ListPreference) settings.findPreference("autocleaning");
		// The expected values are in the order the list shows them, not sorted, so 6 sits second.
		assertEquals(Arrays.asList("1", "6", "2", "3", "4", "5"), Arrays.asList(cleaning.getEntryValues()));
		ListPreference format = (ListPreference) settings.findPreference("FileFormat");
		assertEquals(Arrays.asList("1", "2"), Arrays.asList(format.getEntryValues()));
		assertNotNull(settings.findPreference("notification"));

		// Position 3 is the fourth preference, which is expected to open AboutUS.
		settings.getListView().performItemClick(null, 3, 0);
		Intent about = shadowOf(settings).getNextStartedActivity();
		assertEquals(AboutUS.class.getName(), about.getComponent().getClassName());
		Activity aboutUs = Robolectric.buildActivity(AboutUS.class, about).setup().get();
		// The about layout's root is the first child of the content frame, and its second child
		// holds the about text.
		ViewGroup shown = (ViewGroup) ((ViewGroup) aboutUs.findViewById(android.R.id.content)).getChildAt(0);
		assertEquals(aboutUs.getString(R.string.About_text), ((TextView) shown.getChildAt(1)).getText().toString());
	}

	@Test
	public void autoCleaningRemovesRecordingsOlderThanTheChosenAge() {
		CallRecordingDetail old = recording(1, "Old", true, false, -3);
		CallRecordingDetail today = recording(2, "Today", true, false, 0);
		save(old, today);
		// With autocleaning 1 both entries survive. With 2, the three-day-old entry is dropped
		// from the list, the saved JSON and the disk, while today's entry stays.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("autocleaning", "1").commit();
		launch();
		assertEquals(2, saved().size());

		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("autocleaning", "2").commit();
		CallRecordingAppActivity main = launch();
		assertEquals(Arrays.asList("Today"), names(main));
		assertEquals(1, saved().size());
		assertFalse(new File(old.path).exists());
		assertTrue(new File(today.path).exists());
	}

	@Test
	public void launchSetsReminderThatPostsTheNotUsedNotification() {
		long now = System.currentTimeMillis();
		launch();
		AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
		ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).peekNextScheduledAlarm();
		// The reminder must fall about five days after launch, with one minute of slack for the
		// time launch() takes.
		assertEquals(5 * 24 * 3600 * 1000L, alarm.triggerAtTime - now, 60 * 1000L);

		// Firing the alarm and idling the looper delivers it to MyAlarmReceiver, whose
		// notification must open the main screen.
		shadowOf(alarms).fireAlarm(alarm);
		shadowOf(Looper.getMainLooper()).idle();
		Notification notification = shadowOf((NotificationManager) app.getSystemService(
				Context.NOTIFICATION_SERVICE)).getNotification(MyAlarmReceiver.NOTIFICATION_ID_RECEIVED);
		assertEquals(app.getString(R.string.Application_not_used), notification.tickerText.toString());
		assertEquals(CallRecordingAppActivity.class.getName(),
				shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
	}

	@Test
	public void ratingPromptCountsLaunchesAndAsksOnlyWhenAllowed() {
		launch();
		launch();
		assertEquals(2, app.getSharedPreferences(Appirater.PREFS_NAME, Context.MODE_PRIVATE)
				.getInt(Appirater.LAUNCH_COUNT, 0));
		// Two launches store a count of 2, below LAUNCHES_UNTIL_PROMPT, so no dialog exists yet.
		assertNull(ShadowAlertDialog.getLatestAlertDialog());

		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		// Starting at 2 continues the stored count: the calls make it 3, 4 and 5, and only at 5,
		// which is no longer below the threshold, does the dialog show.
		for (int i = 2; i < Appirater.LAUNCHES_UNTIL_PROMPT; i++) {
			new Appirater(activity).appLaunched(true);
		}
		AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(prompt.isShowing());
		// Accepting sets answered and opens the store page, so the later launch below shows no
		// dialog even though the count keeps rising.
		prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Uri.parse("market://details?id=com.zalvinor.callrecorderpra"),
				shadowOf(activity).getNextStartedActivity().getData());

		ShadowAlertDialog.reset();
		new Appirater(activity).appLaunched(true);
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	/** Types a new name into EditActivity, as opened from the dialog, and hands its result back. */
	private List<CallRecordingDetail> rename(CallRecordingAppActivity main, String oldName, String newName) {
		Intent edit = shadowOf(main).getNextStartedActivity();
		assertEquals(oldName, edit.getStringExtra(EditActivity.NAME));
		EditActivity editor = Robolectric.buildActivity(EditActivity.class, edit).setup().get();
		EditText name = (EditText) editor.findViewById(R.id.edtName);
		assertEquals(oldName, name.getText().toString());
		name.setText(newName);
		editor.findViewById(R.id.btnDone).performClick();
		// The two activities are built separately, so the editor's result code and intent are
		// passed to the main screen by hand.
		shadowOf(main).receiveResult(edit, shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
		return saved();
	}

	private void pick(CallRecordingAppActivity main, int row, int item) {
		list(main).performItemClick(null, row, 0);
		// Clicks an item on the most recent dialog, which is the one the row tap just opened.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
	}

	private CallRecordingAppActivity launch() {
		return Robolectric.buildActivity(CallRecordingAppActivity.class).setup().get();
	}

	private CallRecordingDetail recording(int index, String name, boolean incoming, boolean fav, int dayOffset) {
		Calendar when = Calendar.getInstance();
		when.add(Calendar.DATE, dayOffset);
		CallRecordingDetail detail = new CallRecordingDetail();
		detail.index = index;
		detail.name = name;
		detail.isIncoming = incoming;
		detail.isFav = fav;
		// The phone number and the file name both come from index, so indexes must differ within a
		// test; newFile throws on a name that already exists.
		detail.phoneNumber = "555-000" + index;
		detail.time = "00:42";
		// dateTime uses the service's own formatter, so the app reads it as it would a real
		// recording; dayOffset shifts it by whole days for the auto-cleaning test.
		detail.dateTime = MyCallRecordingService.simpleDateFormat.format(when.getTime());
		detail.dateTime2 = detail.dateTime;
		try {
			detail.path = folder.newFile(index + ".mp4").getPath();
		} catch (java.io.IOException e) {
			throw new AssertionError(e);
		}
		return detail;
	}

	private void save(CallRecordingDetail... details) {
		app.getSharedPreferences(CallRecordingAppActivity.SharedPrefName, Context.MODE_PRIVATE).edit()
				.putString(CallRecordingAppActivity.CallDetails, new Gson().toJson(Arrays.asList(details))).commit();
	}

	private List<CallRecordingDetail> saved() {
		String json = app.getSharedPreferences(CallRecordingAppActivity.SharedPrefName, Context.MODE_PRIVATE)
				.getString(CallRecordingAppActivity.CallDetails, null);
		return new Gson().fromJson(json, new TypeToken<ArrayList<CallRecordingDetail>>() {}.getType());
	}

	private CallRecordingSettings savedSettings() {
		return new Gson().fromJson(app.getSharedPreferences(CallRecordingAppActivity.SharedPrefName,
				Context.MODE_PRIVATE).getString(CallRecordingAppActivity.CallSettings, null), CallRecordingSettings.class);
	}

	private static ListView list(Activity main) {
		return (ListView) main.findViewById(R.id.lstRecorderList);
	}

	private static View row(Activity main, int position) {
		// A fresh row is built on each call, so reading it after a change reflects the adapter's
		// current data.
		return list(main).getAdapter().getView(position, null, list(main));
	}

	private static String rowText(Activity main, int position, int id) {
		return ((TextView) row(main, position).findViewById(id)).getText().toString();
	}

	private static List<String> names(Activity main) {
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < list(main).getAdapter().getCount(); i++) {
			names.add(rowText(main, i, R.id.txtTitle));
		}
		return names;
	}
}
