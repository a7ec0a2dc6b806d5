/*
 * Records phone calls to files under storagePath and appends a description of each recording to a
 * JSON list kept in shared preferences. The call-state listener is attached once in onCreate and
 * held statically. On off-hook it starts a worker thread if CallRecordingAppActivity.recordFlag is
 * set, while the broadcast receiver records the latest number and whether the call is incoming.
 * run builds the recorder, a one-second counter and a CallRecordingDetail, and repeats the setup
 * with the microphone if anything throws. On idle, NotifyAndStop optionally notifies; then
 * stopRecording stops the recorder, formats the duration and saves the detail.
 */
package com.zalvinor.callrecorderpra;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.PhoneLookup;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.zalvinor.callrecorderpra.data.CallRecordingDetail;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.lang.reflect.Type;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

public class MyCallRecordingService extends Service implements Runnable {

  MediaRecorder recorder;
  public static final int NOTIFICATION_ID_RECEIVED = 4642;
  /**
   * Static and computed once when the class loads, so the path stays fixed for the life of the
   * process.
   */
  public static String storagePath = Environment.getExternalStorageDirectory().getAbsolutePath()
      + "/CallRecording";

  public static SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss");
  String phoneNumber;
  /**
   * Static and checked on idle, so only a recording that actually started gets stopped and saved.
   */
  private static boolean recording = false;
  private final Handler mHandler = new Handler();
  private TelephonyManager telephony;
  /**
   * Static, so a recreated service does not attach a second listener while one is still
   * registered; onDestroy clears it.
   */
  private static MyPhoneStateListener phoneListener;
  private Timer timerRecording;
  /**
   * Whole seconds counted by timerRecording on its own thread and read in stopRecording.
   */
  private int callTime = 0;
  private CallRecordingDetail callRecordingDetail;

  private ArrayList<CallRecordingDetail> callRecordingDetails;

  /**
   * Static; set true for a call seen ringing and false after an outgoing-call broadcast, then
   * copied into the detail when recording starts.
   */
  private static boolean isIncoming;

  private String filePath = "";

  private void NotifyAndStop(Context context) {

    // The "notification" preference defaults to false, so nothing is posted unless it was turned
    // on; the recording is stopped either way.
    if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean("notification", false)) {

      NotificationManager nm = (NotificationManager) context
          .getSystemService(Context.NOTIFICATION_SERVICE);
      Notification notif = new Notification(R.drawable.icon,
          context.getString(R.string.phone_call_being_processed), System.currentTimeMillis());
      notif.flags = Notification.FLAG_AUTO_CANCEL;

      PendingIntent pintent = PendingIntent.getActivity(context, 0, new Intent(context,
          CallRecordingAppActivity.class), 0);
      notif.setLatestEventInfo(context, context.getString(R.string.app_name),
          context.getString(R.string.phone_call_being_processed), pintent);
      nm.notify(NOTIFICATION_ID_RECEIVED, notif);

    }

    stopRecording();
  }

  /**
   * Returns null if either argument is null, otherwise the app icon's resource URI unless the
   * contact with this id has a photo. The first query reads PHOTO_URI. If it throws, the catch
   * queries PHOTO_ID only and builds the URI from the contact's photo directory.
   */
  public static Uri getPhotoUriById(Context context, Long contactId) {
    Uri photoUri = null;
    if (contactId == null || context == null)
      return null;
    photoUri = Uri.parse("android.resource://" + context.getPackageName() + "/" + R.drawable.icon);

    try {
      // For id 42 the selection reads "_id = 42 AND photo_id != 0", so a contact without a photo
      // yields no row and the icon URI is returned.
      Cursor cursor = context.getContentResolver().query(Contacts.CONTENT_URI,
          new String[] { Contacts.PHOTO_ID, Contacts.PHOTO_URI }, Contacts._ID + " = " + contactId
              + " AND " + Contacts.PHOTO_ID + " != 0", null, null);
      if (cursor != null) {
        if (!cursor.moveToFirst()) {
          cursor.close();
          return photoUri; // contact not found
        }
        String uri = cursor.getString(cursor.getColumnIndex(Contacts.PHOTO_URI));
        if (uri != null) {
          photoUri = Uri.parse(uri);
          cursor.close();
          return photoUri;
        }
        // A row whose PHOTO_URI is null also falls through to the icon URI.
        cursor.close();
      }
    } catch (Exception e) {
      Cursor cursor = context.getContentResolver().query(Contacts.CONTENT_URI,
          new String[] { Contacts.PHOTO_ID }, Contacts._ID + " = " + contactId + " AND "
              + Contacts.PHOTO_ID + " != 0", null, null);
      if (cursor != null) {
        if (!cursor.moveToFirst()) {
          cursor.close();
          return photoUri; // contact not found
        }
        cursor.close();
        Uri person = ContentUris.withAppendedId(Contacts.CONTENT_URI, contactId);
        photoUri = Uri.withAppendedPath(person, Contacts.Photo.CONTENT_DIRECTORY);

      }
    }
    return photoUri;
  }

  @Override
  public IBinder onBind(Intent intent) {
    return null;
  }

  @Override
  public void onCreate() {
    super.onCreate();
    IntentFilter intentFilter = new IntentFilter();

    intentFilter.addAction(INCOMING_CALL_ACTION);
    intentFilter.addAction(OUTGOING_CALL_ACTION);
    // Both actions are delivered to one receiver, which runs on mHandler's thread.
    registerReceiver(myCallStateReceiver, intentFilter, null, mHandler);

    telephony = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
    // The listener is bound to this instance's context and is attached only if no earlier instance
    // left one registered.
    if (phoneListener == null) {
      phoneListener = new MyPhoneStateListener(this);
      telephony.listen(phoneListener, PhoneStateListener.LISTEN_CALL_STATE);

    }
  }

  @Override
  public void onDestroy() {
    super.onDestroy();

    try {
      unregisterReceiver(myCallStateReceiver);
      telephony.listen(phoneListener, PhoneStateListener.LISTEN_NONE);
      // Clearing the static listener lets the next onCreate attach a fresh one.
      phoneListener = null;
      telephony = null;
    } catch (Exception e) {

    }

  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    super.onStart(intent, startId);

    // START_STICKY asks the system to recreate the service if it is killed.
    return START_STICKY;
  }

  private String INCOMING_CALL_ACTION = "android.intent.action.PHONE_STATE";
  private String OUTGOING_CALL_ACTION = "android.intent.action.NEW_OUTGOING_CALL";
  private String phone_number;

  private SimpleDateFormat simpleDateFormat2 = new SimpleDateFormat("dd MMM,EEE,HH:mm:ss");

  /**
   * Each off-hook starts a new thread, which runs run with a fresh recorder.
   */
  private void startServiceToRecordPhone() {
    Thread thread = new Thread(this);
    thread.start();
  }

  /**
   * Looks up the number through PhoneLookup. On a match it writes the display name and photo URI
   * into callRecordingDetail and returns the name; otherwise it returns "xxx". callRecordingDetail
   * must already exist, which is why run creates it before calling this. Exceptions are logged,
   * and the cursor is closed in every case.
   */
  public String contactExists(Context context, String number) {
    Uri uri = Uri.withAppendedPath(PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number));
    String[] mPhoneNumberProjection = { PhoneLookup._ID, PhoneLookup.NUMBER,
        PhoneLookup.DISPLAY_NAME };
    Cursor cur = context.getContentResolver().query(uri, mPhoneNumberProjection, null, null, null);
    String name = "xxx";
    try {
      if (cur.moveToFirst()) {
        // Index 2 is DISPLAY_NAME and index 0 is _ID in the projection above.
        name = cur.getString(2);
        callRecordingDetail.name = name;
        String str = getPhotoUriById(context, cur.getLong(0)).toString();
        callRecordingDetail.photoURI = str;
        Log.e("URI", str);
      } else {
        return "xxx";
      }
    } catch (Exception e) {
      Log.e("Contact:- ", e.toString());
    } finally {
      if (cur != null)
        cur.close();
    }
    return name;
  }

  private final BroadcastReceiver myCallStateReceiver = new BroadcastReceiver() {

    @Override
    public void onReceive(final Context context, Intent intent) {

      String action = intent.getAction();
      Log.e("Action for Receiver:- ", "" + action);

      // NEW_OUTGOING_CALL carries the dialed number in EXTRA_PHONE_NUMBER. PHONE_STATE is used
      // only in the ringing state, where it carries the incoming number; other states are ignored
      // here.
      if (action.equalsIgnoreCase("android.intent.action.NEW_OUTGOING_CALL")) {

        phone_number = intent.getStringExtra(Intent.EXTRA_PHONE_NUMBER);
        Log.e("Outgoing Number: ", "" + phone_number);
        isIncoming = false;
      } else if (action.equalsIgnoreCase("android.intent.action.PHONE_STATE")
          && intent.getStringExtra("state").equals(TelephonyManager.EXTRA_STATE_RINGING)) {
        isIncoming = true;
        String number = intent.getStringExtra(TelephonyManager.EXTRA_INCOMING_NUMBER);
        phone_number = number;
        Log.e("Incoming Number: ", "" + number);
        Log.e("Intent Field: ", "" + intent);
      }

    }

  };

  class MyPhoneStateListener extends PhoneStateListener {
    private Context context;

    MyPhoneStateListener(Context context) {
      this.context = context;
    }

    public void onCallStateChanged(int pState, String incomingNumber) {

      switch (pState) {
      case TelephonyManager.CALL_STATE_OFFHOOK:

        // Off-hook is reported both for answered incoming calls and for outgoing calls. Recording
        // starts only when the activity's static recordFlag is set.
        if (CallRecordingAppActivity.recordFlag) {
          startServiceToRecordPhone();
        }
        break;

      case TelephonyManager.CALL_STATE_RINGING:
        // Both the listener and the receiver write phone_number, so whichever runs last decides
        // the number saved.
        phone_number = incomingNumber;
        break;

      case TelephonyManager.CALL_STATE_IDLE:

        // Idle also arrives after calls that were never recorded, such as missed ones; the flag
        // keeps those from being stopped and saved.
        if (recording) {
          NotifyAndStop(context);
        }

        break;
      }
    }
  }

  @Override
  public void run() {
    // Gives this worker thread a Looper, which MediaRecorder uses for its event callbacks.
    Looper.prepare();

    // A "FileFormat" value of "1" selects 3GP with a .3gp name. Any other value, including the
    // default "-1", selects MPEG-4 with a .mp4 name, so the format and the extension always match.
    String pref = PreferenceManager.getDefaultSharedPreferences(this).getString("FileFormat", "-1");

    recorder = new MediaRecorder();
    recorder.reset();

    // For the two device names listed, the microphone is used instead of the call audio source.
    if (CallRecordingAppActivity.deviceName.equalsIgnoreCase("samsung GT-I9082")
        || CallRecordingAppActivity.deviceName.equalsIgnoreCase("sony ST26i")) {
      recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
    } else {
      recorder.setAudioSource(MediaRecorder.AudioSource.VOICE_CALL);
    }

    if (pref.equals("1")) {
      recorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
    } else {
      recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
    }

    recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);

    Log.e("Phone Number:- ", "" + phone_number);

    try {

      File directory = new File(storagePath);
      if (!directory.exists()) {
        directory.mkdirs();
      }

      String dateTime = simpleDateFormat.format(new Date(System.currentTimeMillis()));

      if (pref.equals("1")) {

        filePath = storagePath + "/" + dateTime + ".3gp";

      } else {
        filePath = storagePath + "/" + dateTime + ".mp4";
      }

      recorder.setOutputFile(filePath);

      recorder.prepare();

      recorder.start();
      // The flag is set only after start succeeds.
      recording = true;
      callTime = 0;

      // Cancels any timer left from an earlier recording, so only one counter increments callTime.
      if (timerRecording != null) {
        try {
          timerRecording.cancel();
        } catch (Exception e) {

        }
        timerRecording = null;
      }

      timerRecording = new Timer();

      TimerTask task = new TimerTask() {

        @Override
        public void run() {

          callTime++;
        }
      };

      // The first tick comes after one second and then one every second, so callTime holds elapsed
      // whole seconds rounded down.
      timerRecording.schedule(task, 1000, 1000);

      // The detail is built after recording starts; contactExists then fills in the name and photo
      // of a matching contact.
      callRecordingDetail = new CallRecordingDetail();
      callRecordingDetail.phoneNumber = phone_number;
      callRecordingDetail.dateTime = dateTime;
      callRecordingDetail.dateTime2 = simpleDateFormat2
          .format(new Date(System.currentTimeMillis()));
      callRecordingDetail.path = filePath;
      contactExists(MyCallRecordingService.this, phone_number);
      callRecordingDetail.isIncoming = isIncoming;
    } catch (Exception e) {
      // Fall back to recording from the microphone
      Log.e("Issue While Recording:- ", "" + e.toString());
      // Whatever step threw, the first recorder is released, and the path, timer and detail are
      // rebuilt around a new recorder.
      recorder.release();
      recorder = new MediaRecorder();
      recorder.reset();
      recorder.setAudioSource(MediaRecorder.AudioSource.MIC);

      try {
        if (pref.equals("1")) {
          recorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
        } else {
          recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
        }

        recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);

        Log.e("Phone Number:- ", "" + phone_number);

        File directory = new File(storagePath);
        if (!directory.exists()) {
          directory.mkdirs();
        }

        String dateTime = simpleDateFormat.format(new Date(System.currentTimeMillis()));

        if (pref.equals("1")) {

          filePath = storagePath + "/" + dateTime + ".3gp";

        } else {
          filePath = storagePath + "/" + dateTime + ".mp4";
        }

        recorder.setOutputFile(filePath);

        recorder.prepare();

        recorder.start();
        recording = true;
        callTime = 0;

        if (timerRecording != null) {
          try {
            timerRecording.cancel();
          } catch (Exception e1) {

          }
          timerRecording = null;
        }

        timerRecording = new Timer();

        TimerTask task = new TimerTask() {

          @Override
          public void run() {

            callTime++;
          }
        };

        timerRecording.schedule(task, 1000, 1000);

        callRecordingDetail = new CallRecordingDetail();
        callRecordingDetail.phoneNumber = phone_number;
        callRecordingDetail.dateTime = dateTime;
        callRecordingDetail.dateTime2 = simpleDateFormat2.format(new Date(System
            .currentTimeMillis()));
        callRecordingDetail.path = filePath;
        contactExists(MyCallRecordingService.this, phone_number);
        callRecordingDetail.isIncoming = isIncoming;

      } catch (Exception e1) {
        // If the fallback also fails, the error is only logged.
        Log.e("Again Error:- ", e1.toString());
      }

    }
  }

  /**
   * Stops and releases the recorder and cancels the timer, then loads the saved list, appends the
   * current detail and writes the list back. Any exception is logged, and in that case the detail
   * is not saved.
   */
  void stopRecording() {

    try {
      recorder.stop();

      recorder.reset();
      recorder.release();
      recording = false;
      timerRecording.cancel();

      // The activity's static preferences may be null when that activity has not run in this
      // process, so the same named file is opened here.
      if (CallRecordingAppActivity.preferences == null) {
        CallRecordingAppActivity.preferences = getSharedPreferences("CallRecordingPro",
            MODE_PRIVATE);
      }
      Gson gson = new Gson();
      Type collectionType = new TypeToken<ArrayList<CallRecordingDetail>>() {
      }.getType();
      String data = CallRecordingAppActivity.preferences.getString(
          "CallDetailsPro", null);

      // A null or empty string leaves callRecordingDetails as it was, either null or the list
      // loaded by an earlier stop in this instance.
      if (data != null && data.length() > 0) {

        callRecordingDetails = gson.fromJson(data, collectionType);

      }
      if (callRecordingDetails == null) {
        callRecordingDetails = new ArrayList<CallRecordingDetail>();
      }
      // Raises the static counter to one past the highest saved index, so a new index never
      // repeats a saved one even after a process restart resets the counter; saved indexes 0 and 3
      // give at least 4.
      for (CallRecordingDetail saved : callRecordingDetails) {
        CallRecordingDetail.increment = Math.max(CallRecordingDetail.increment, saved.index + 1);
      }

      // For 125 seconds, min is 2 and timeRemain is 5, giving "02:05"; 6000 seconds gives
      // "100:00".
      int min = callTime / 60;
      int timeRemain = callTime % 60;

      if (min < 10) {
        callRecordingDetail.time = "0" + min;
      } else {
        callRecordingDetail.time = "" + min;
      }

      if (timeRemain < 10) {
        callRecordingDetail.time += ":0" + timeRemain;
      } else {
        callRecordingDetail.time += ":" + timeRemain;
      }

      callRecordingDetail.index = CallRecordingDetail.increment;
      CallRecordingDetail.increment += 1;

      callRecordingDetails.add(callRecordingDetail);
      String arrayList = gson.toJson(callRecordingDetails);
      SharedPreferences.Editor editor = CallRecordingAppActivity.preferences.edit();
      editor.putString("CallDetailsPro", arrayList);
      // commit writes to storage synchronously before returning.
      editor.commit();
    } catch (Exception e) {
      Log.e("Recorder Stop and save Error:- ", "" + e.toString());
    }
  }

}
