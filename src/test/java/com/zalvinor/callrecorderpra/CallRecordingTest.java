/*
 * Drives the recording service end to end in Robolectric. Each test first switches recording on
 * through the main screen to capture the service intent, then starts the service with that intent.
 * Calls are simulated by flipping the shadow telephony state between off-hook and idle. Results
 * are read back from the JSON list the app keeps in its shared preferences and from posted
 * notifications. New recording threads are joined so each call's recorder has run or failed before
 * the call ends.
 */
package com.zalvinor.callrecorderpra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.telephony.TelephonyManager;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.zalvinor.callrecorderpra.data.CallRecordingDetail;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class CallRecordingTest {

	private Application app;
	private Intent serviceIntent;
	private ServiceController<MyCallRecordingService> service;

	/** A phone whose call audio can't be recorded: the call's own source fails at prepare. */
	@Implements(MediaRecorder.class)
	public static class NoCallAudioRecorder extends ShadowMediaRecorder {
		@Implementation
		protected void prepare() {
			// Only the call-audio source fails, so a recorder that falls back to the microphone
			// prepares normally; microphoneRecordingCountsOnlyItsOwnCall expects that fallback.
			if (getAudioSource() == MediaRecorder.AudioSource.VOICE_CALL) {
				throw new IllegalStateException("no call audio");
			}
			super.prepare();
		}
	}

	/** The phone's contacts, knowing one number with no photo. */
	public static class Contacts extends ContentProvider {
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			MatrixCursor cursor = new MatrixCursor(projection);
			// Only the lookup path for the one known number gets a row; any other number gets an
			// empty cursor, so its saved name stays null.
			if (uri.getPath().equals("/phone_lookup/5550100")) {
				cursor.addRow(new Object[] { 7L, "5550100", "Alice" });
			}
			return cursor;
		}

		public boolean onCreate() { return true; }
		public String getType(Uri uri) { return null; }
		public Uri insert(Uri uri, ContentValues values) { return null; }
		public int delete(Uri uri, String selection, String[] args) { return 0; }
		public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
	}

	/** A fresh process whose user has just switched recording on in the main screen. */
	@Before
	public void switchRecordingOn() {
		app = RuntimeEnvironment.getApplication();
		// These static fields outlive one activity, so they are reset to make each test start as a
		// fresh process would.
		CallRecordingAppActivity.preferences = null;
		CallRecordingAppActivity.recordFlag = false;
		CallRecordingDetail.increment = 0;
		CallRecordingAppActivity main = Robolectric.buildActivity(CallRecordingAppActivity.class).setup().get();
		main.findViewById(R.id.btnOnOff).performClick();
		// startService reuses this intent, so the service receives exactly what the on/off button
		// sent.
		serviceIntent = shadowOf(main).getNextStartedService();
	}

	@After
	public void switchRecordingOff() {
		if (service != null) {
			service.destroy();
		}
	}

	@Test
	public void recordsCallsIntoTheSavedList() throws Exception {
		Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
		startService();
		// The preference is set after the service has started, and the assertions below expect it
		// to apply to this call.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("notification", true).commit();
		app.sendBroadcast(new Intent(Intent.ACTION_NEW_OUTGOING_CALL).putExtra(Intent.EXTRA_PHONE_NUMBER, "5550100"));
		// With about 1.5 s recorded, the saved duration is expected to read 00:01, with the
		// fraction of a second dropped.
		call(1500);

		CallRecordingDetail outgoing = saved().get(0);
		assertEquals("5550100", outgoing.phoneNumber);
		assertFalse(outgoing.isIncoming);
		assertEquals("00:01", outgoing.time);
		// The file is named after the saved dateTime inside the service's storage path, and with
		// FileFormat unset it ends in .mp4.
		assertEquals(outgoing.path, MyCallRecordingService.storagePath + "/" + outgoing.dateTime + ".mp4");
		assertEquals("Alice", outgoing.name);
		// A contact without a photo is expected to get the app icon's resource URI.
		assertEquals("android.resource://com.zalvinor.callrecorderpra/" + R.drawable.icon, outgoing.photoURI);
		assertEquals(app.getString(R.string.phone_call_being_processed), notifications().getNotification(
				MyCallRecordingService.NOTIFICATION_ID_RECEIVED).tickerText.toString());

		((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
		// Preferences changed between calls are expected to apply to the next call: notifications
		// off posts none, and FileFormat 1 gives a .3gp file.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("notification", false)
				.putString("FileFormat", "1").commit();
		app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
				.putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_RINGING)
				.putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, "5550199"));
		call(0);

		CallRecordingDetail incoming = saved().get(1);
		assertEquals("5550199", incoming.phoneNumber);
		assertTrue(incoming.isIncoming);
		assertTrue(incoming.path.endsWith(".3gp"));
		assertNull(incoming.name);
		assertEquals(0, notifications().size());
	}

	@Test
	public void recordsAgainAfterRecordingIsSwitchedOffAndOn() throws Exception {
		startService();
		// Only one entry is expected afterwards: the destroyed instance must not record the call
		// as well as the new one.
		service.destroy();
		startService();
		call(0);
		assertEquals(1, saved().size());
	}

	@Test
	@Config(shadows = NoCallAudioRecorder.class)
	public void microphoneRecordingCountsOnlyItsOwnCall() throws Exception {
		startService();
		call(1500);
		call(0);
		// With call audio failing, the last recorder is expected on the microphone source. Each
		// call's time counts only its own recording: 1.5 s then 0 s gives 00:01 and 00:00.
		assertEquals(MediaRecorder.AudioSource.MIC, shadowOf(service.get().recorder).getAudioSource());
		assertEquals("00:01", saved().get(0).time);
		assertEquals("00:00", saved().get(1).time);
	}

	@Test
	public void newRecordingFollowsTheSavedIndexes() throws Exception {
		startService();
		call(0);
		call(0);
		// Resetting the static counter mimics a process restart; the third recording's index must
		// still be 2, following the saved entries rather than the reset counter.
		CallRecordingDetail.increment = 0; // the app's process starts again
		call(0);
		assertEquals(2, saved().get(2).index);
	}

	@Test
	@Config(shadows = NoCallAudioRecorder.class)
	public void olderServiceSurvivesARestartWithoutIntentAndGivesUpOnAFailedRecorder() throws Exception {
		Set<Thread> before = new HashSet<Thread>(Thread.getAllStackTraces().keySet());
		CallRecordingService older = Robolectric.buildService(CallRecordingService.class).create().get();
		// A null intent is what the system passes when it restarts a service without one. The test
		// passes if this neither throws nor leaves a recording thread alive past five seconds.
		older.onStartCommand(null, 0, 2);
		joinNewThreads(before);
	}

	private void startService() {
		service = Robolectric.buildService(MyCallRecordingService.class, serviceIntent).create().startCommand(0, 1);
	}

	/** A call from off-hook to idle, lasting about the given time once its recording runs. */
	private void call(long millis) throws InterruptedException {
		TelephonyManager telephony = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
		Set<Thread> before = new HashSet<Thread>(Thread.getAllStackTraces().keySet());
		// Idling before and after the state change lets queued phone-state work run. The threads
		// it started are then joined, so the recorder has started or failed before the call's
		// duration begins.
		shadowOf(Looper.getMainLooper()).idle();
		shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
		shadowOf(Looper.getMainLooper()).idle();
		joinNewThreads(before);
		// Real time passes here, not looper time, and the saved duration follows this sleep.
		Thread.sleep(millis);
		shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_IDLE);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Waits for the recording threads started since before, which end once their recorder runs or fails. */
	private static void joinNewThreads(Set<Thread> before) throws InterruptedException {
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			// Only threads that are new since the snapshot and carry the default Thread- name are
			// taken as recording threads; each gets five seconds to end.
			if (!before.contains(thread) && thread.getName().startsWith("Thread-")) {
				thread.join(5000);
				assertFalse(thread.isAlive());
			}
		}
	}

	private List<CallRecordingDetail> saved() {
		String json = app.getSharedPreferences(CallRecordingAppActivity.SharedPrefName, Context.MODE_PRIVATE)
				.getString(CallRecordingAppActivity.CallDetails, "[]");
		return new Gson().fromJson(json, new TypeToken<ArrayList<CallRecordingDetail>>() {}.getType());
	}

	private ShadowNotificationManager notifications() {
		return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
	}
}
