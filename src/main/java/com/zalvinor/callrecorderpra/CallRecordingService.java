/*
 * Starts recording call audio to a timestamped 3gp file on external storage as soon as the service
 * is created, doing the work on a separate thread, and stops when the phone goes idle. onCreate
 * registers a receiver for phone-state broadcasts, and the first broadcast attaches a call-state
 * listener. On idle, while the static recording flag is set, that listener posts a notification
 * and calls stopRecording. After run returns, the flag is true only if start succeeded, so
 * stopRecording is reached only for a recorder that is running.
 */
package com.zalvinor.callrecorderpra;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import java.text.SimpleDateFormat;
import java.util.Date;

public class CallRecordingService extends Service implements Runnable {

	MediaRecorder recorder;
	public static final int NOTIFICATION_ID_RECEIVED = 4641;
	/**
	 * Fields from year down to second are joined by underscores, so recordings started in
	 * different seconds get different file names.
	 */
	private SimpleDateFormat simpleDateFormat = new SimpleDateFormat(
			"yyyy_MM_dd_HH_mm_ss");
	String phoneNumber;
	/**
	 * Static, so the flag is shared by every instance of the service and read by the listener when
	 * the call ends.
	 */
	private static boolean recording = false;
	/**
	 * Created on the thread that builds the service, so receiver callbacks registered with it run
	 * on that thread's looper.
	 */
	private final Handler mHandler = new Handler();

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(INCOMING_CALL_ACTION);
		// The recording thread starts right here, so recording begins when the service is created,
		// not when a call is picked up.
		registerReceiver(myCallStateReceiver, intentFilter, null, mHandler);
		Thread thread = new Thread(this);
		thread.start();
	}

	@Override
	public void onDestroy() {
		unregisterReceiver(myCallStateReceiver);
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		super.onStart(intent, startId);
		Bundle extras = intent != null ? intent.getExtras() : null;
		if (extras != null) {
			phoneNumber = extras.getString("number");
		}
		// START_STICKY asks the system to recreate the service after it is killed; the intent can
		// then be null, which the check above handles.
		return START_STICKY;
	}

	private String INCOMING_CALL_ACTION = "android.intent.action.PHONE_STATE";
	private final BroadcastReceiver myCallStateReceiver = new BroadcastReceiver() {
		private MyPhoneStateListener phoneListener;

		@Override
		public void onReceive(final Context context, Intent intent) {
			TelephonyManager telephony = (TelephonyManager) context
					.getSystemService(Context.TELEPHONY_SERVICE);
			// The listener is attached only once per receiver, so later broadcasts do not register
			// duplicate listeners that would each stop the recorder.
			if (phoneListener == null) {
				phoneListener = new MyPhoneStateListener(
						context);
				telephony.listen(phoneListener, PhoneStateListener.LISTEN_CALL_STATE);
			}
		}

		class MyPhoneStateListener extends PhoneStateListener {
			private Context context;

			MyPhoneStateListener(Context context) {
				this.context = context;
			}

			public void onCallStateChanged(int pState, String incomingNumber) {

				switch (pState) {

				case TelephonyManager.CALL_STATE_IDLE:
					// Idle is also reported when nothing was recorded; the flag keeps
					// stopRecording from touching a recorder that never started.
					if (recording) {
						NotificationManager nm = (NotificationManager) context
								.getSystemService(Context.NOTIFICATION_SERVICE);
						Notification notif = new Notification(
								R.drawable.icon,
								"Phone call being processed",
								System.currentTimeMillis());
						PendingIntent pintent = PendingIntent.getActivity(
								context, 0, new Intent(), 0);
						notif.setLatestEventInfo(context,
								"CallRecordingService", "Notification from idle", pintent);
						nm.notify(NOTIFICATION_ID_RECEIVED, notif);
						stopRecording();
					}
					break;
				}
			}
		}

	};

	@Override
	public void run() {
		// Gives this worker thread a Looper, which MediaRecorder uses for its event callbacks when
		// it is created on this thread.
		Looper.prepare();
		recorder = new MediaRecorder();
		// Source, output format, encoder and output file must be set in this order before prepare,
		// or MediaRecorder throws IllegalStateException.
		recorder.reset();
		recorder.setAudioSource(MediaRecorder.AudioSource.VOICE_CALL);
		recorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
		recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
		recorder.setOutputFile(Environment.getExternalStorageDirectory()
				.getAbsolutePath()
				+ "/"
				+ simpleDateFormat.format(new Date(System.currentTimeMillis()))
				+ ".3gp");
		// A recorder that fails to prepare or start is left in its error state, so it is not retried
		while (true) {
			// Both branches break, so the loop body runs exactly once.
			try {
				recorder.prepare();
				// The flag is set before start; if start throws, the catch clears it again.
				recording = true;
				recorder.start();
				break;
			} catch (Exception e) {
				e.printStackTrace();
				recording = false;
				break;
			}
		}
	}

	/**
	 * Releases the recorder, so this instance cannot record again; a new recorder is made only in
	 * run, which runs once per onCreate.
	 */
	void stopRecording() {
		recorder.stop();
		recorder.release();
		recording = false;
	}

}
