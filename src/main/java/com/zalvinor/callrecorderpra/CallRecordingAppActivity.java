/*
 * Shows the list of saved call recordings and lets the user switch recording on or off, filter the
 * list and act on single entries. Recording metadata is a Gson JSON array stored under CallDetails
 * in private shared preferences. onCreate loads it once into callRecordingDetails, the full list,
 * while callRecordingList holds the subset currently shown and shares the same objects. Edits,
 * deletions and favourite toggles change those objects, notify the adapter, then rewrite the whole
 * JSON array. The on/off state lives in the static recordFlag, is persisted as
 * CallRecordingSettings JSON, and decides whether MyCallRecordingService is started or stopped.
 */
package com.zalvinor.callrecorderpra;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.zalvinor.callrecorderpra.data.CallEndReceiver;
import com.zalvinor.callrecorderpra.data.CallRecordingDetail;
import com.zalvinor.callrecorderpra.data.CallRecordingSettings;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.lang.reflect.Type;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

/**
 * Acts as the click listener for the on/off button, the settings button and the four filter tabs,
 * all routed through onClick.
 */
public class CallRecordingAppActivity extends Activity implements View.OnClickListener, CallEndReceiver 
{
	private Button btnOnOff;
	private FrameLayout frameMiddleLayout;
	private TextView txtAll, txtIncoming, txtOutgoing, txtFavourite;
	private ListView lstRecorderList;

	/**
	 * Built in onCreate and reused by both startService and stopService, so both calls target the
	 * same service.
	 */
	private Intent intentService;
	private CallRecordingAdapter adapter;
	/**
	 * Folder for recordings on external storage; onCreate creates it if it is absent.
	 */
	private String storagePath = Environment.getExternalStorageDirectory().getAbsolutePath()
				+ "/CallRecording";
	
	private TextView txtTitle;

	/**
	 * Public static handle to the CallRecordingPro preference file, assigned in onCreate, so it is
	 * null until the activity has been created once.
	 */
	public static SharedPreferences preferences;
	public static final String SharedPrefName = "CallRecordingPro";
	/**
	 * Key of the JSON array of all recordings, rewritten in full after every change.
	 */
	public static final String CallDetails = "CallDetailsPro";
	/**
	 * Key of the JSON-serialized CallRecordingSettings that holds the on/off flag.
	 */
	public static final String CallSettings = "CallSettingsPro";
	
	/**
	 * Rows currently displayed. Each filter tab rebuilds this list from callRecordingDetails using
	 * the same objects, so a field changed here also changes in the full list.
	 */
	private ArrayList<CallRecordingDetail> callRecordingList;
	/**
	 * Full list loaded from preferences; this is the list that gets serialized back, so a change
	 * must reach it to persist.
	 */
	private ArrayList<CallRecordingDetail> callRecordingDetails;
	private CallRecordingSettings callRecordingSettings;
	
	/**
	 * Position of the last tapped row within callRecordingList, not within callRecordingDetails;
	 * onActivityResult uses it to find the row being renamed.
	 */
	private int selectedIndex = -1;
	/**
	 * Mirrors the recorder switch: onCreate sets it true when saved settings say recording is on,
	 * and the on/off button flips it.
	 */
	public static boolean recordFlag;

	AdRequest adRequest;
	InterstitialAd interstitial;
	private Appirater appirater;
	public static String deviceName = "";

	/**
	 * Created on the main thread in onCreate, so its messages run on that thread; the single
	 * delayed message shows the interstitial loaded in onCreate.
	 */
	private class SplashHandler extends Handler 
	{
		public void handleMessage(Message msg) 
		{
			super.handleMessage(msg);

			interstitial.show();
		}
	}

	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);

		// One AdRequest is built and reused for both the banner and the interstitial.
		AdView adView = (AdView) findViewById(R.id.adView);
		adRequest = new AdRequest.Builder().addTestDevice(AdRequest.DEVICE_ID_EMULATOR).addTestDevice("7A7B6A2F8D373FBC2E3C9562C1486943").build();
		adView.loadAd(adRequest);

		interstitial = new InterstitialAd(this);
		interstitial.setAdUnitId("");
		interstitial.loadAd(adRequest);

		// Only the arrival of the message matters, not its content; it triggers the interstitial
		// 5000 ms after creation.
		SplashHandler mSplashHandler = new SplashHandler();
		Message message = new Message();
		message.what = 0;
		mSplashHandler.sendMessageDelayed(message, 5000);
		
		try
		{
			// Failure of the rating prompt setup is only logged, so the rest of onCreate still
			// runs.
			appirater = new Appirater(this);
			appirater.appLaunched(false);
		}
		catch(Exception ex)
		{
			Log.e("AppiRater Error:- ", ex.toString());
		}

		try
		{
			File file = new File(storagePath);
			
			// mkdirs also creates any missing parent folders.
			if(!file.exists())
			{
				file.mkdirs();
			}
			
			// These broadcasts ask the media scanner to pick up the recordings folder.
			sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
		            Uri.fromFile(file)));
			sendBroadcast(new Intent(android.content.Intent.ACTION_MEDIA_MOUNTED, Uri.parse("file://" + Environment.getExternalStorageDirectory())));
		}
		catch(Exception ex)
		{
			
		}

		try
		{
			deviceName = getDeviceName();
			
			btnOnOff = (Button) findViewById(R.id.btnOnOff);
			btnOnOff.setOnClickListener(this);
	
			Button btnSettings = (Button) findViewById(R.id.btnSettings);
			btnSettings.setOnClickListener(this);
	
			txtAll = (TextView) findViewById(R.id.txtAll);
			txtAll.setOnClickListener(this);
	
			txtFavourite = (TextView) findViewById(R.id.txtFavourite);
			txtFavourite.setOnClickListener(this);
			
			txtIncoming = (TextView) findViewById(R.id.txtIncoming);
			txtIncoming.setOnClickListener(this);
	
			txtOutgoing = (TextView) findViewById(R.id.txtOutgoing);
			txtOutgoing.setOnClickListener(this);
	
			txtTitle = (TextView) findViewById(R.id.txtTitle);
	
			frameMiddleLayout = (FrameLayout) findViewById(R.id.frameMiddleLayout);
			lstRecorderList = (ListView) findViewById(R.id.lstRecorderList);

			// Must be assigned before the JSON reads below and before any handler that saves,
			// since they all go through this static field.
			preferences = getSharedPreferences(SharedPrefName, MODE_PRIVATE);

			String settingsJson = preferences.getString(CallSettings, null);

			intentService = new Intent(this,
					MyCallRecordingService.class);

			try
			{
				Gson gsonObj = new Gson();
				// TypeToken captures the generic list type, so Gson builds CallRecordingDetail
				// objects rather than maps.
				Type type = new TypeToken<ArrayList<CallRecordingDetail>>(){}.getType();
				String detailsJson = preferences.getString(CallDetails, null);
				
				// An absent or empty entry leaves callRecordingDetails null, so the list setup
				// below is skipped and the middle frame layout stays visible.
				if (detailsJson != null && detailsJson.length() > 0)
				{
					callRecordingDetails = gsonObj.fromJson(detailsJson, type);
				}
			}
			catch(Exception ex)
			{
				
			}

			if (callRecordingDetails != null && callRecordingDetails.size() > 0) 
			{
				if(callRecordingDetails!= null && callRecordingDetails.size() > 0)
				{
					// autocleaning is read from the default preferences, not the CallRecordingPro
					// file, and reads as -1 when absent. Value 1 keeps everything. Any other value
					// goes to cleanData, which deletes nothing for values outside 2 to 6 but still
					// re-saves the list.
					String cleaningOptionsValue = PreferenceManager.getDefaultSharedPreferences(this).getString("autocleaning", "-1");
					
					Log.e("Current Cleaning Preference Value:- ", cleaningOptionsValue+"");
					
					if(cleaningOptionsValue.equals("1"))
					{
						
					}
					else
					{
						cleanData(cleaningOptionsValue);
					}
				}
				
				// The shown list starts as the All filter: every entry, the same object
				// references, in the same order.
				callRecordingList = new ArrayList<CallRecordingDetail>();
				for (int i = 0; i < callRecordingDetails.size(); i++) 
				{
					callRecordingList.add(callRecordingDetails.get(i));
				}
				
				frameMiddleLayout.setVisibility(View.GONE);
				lstRecorderList.setVisibility(View.VISIBLE);

				// The click position indexes callRecordingList, which is what openDialog expects.
				lstRecorderList.setOnItemClickListener(new AdapterView.OnItemClickListener() 
				{
					public void onItemClick(AdapterView<?> parent, View v, int position, long id) 
					{
						try
						{
							selectedIndex = position;
		
							openDialog(selectedIndex);
						}
						catch(Exception ex)
						{
							Log.e("Error playing file:- ", ex.toString()+"");
						}
					}
				});
				
				adapter = new CallRecordingAdapter();
				lstRecorderList.setAdapter(adapter);
			}

			// With saved settings, the service state is made to match the flag: started when on,
			// stopped otherwise. Without saved settings, a default settings object is created so
			// onClick can later set and save its flag.
			if (settingsJson != null) {
				callRecordingSettings = new Gson().fromJson(settingsJson,
						CallRecordingSettings.class);
	
				if (callRecordingSettings != null
						&& callRecordingSettings.recordingFlag == true) {
					btnOnOff.setBackgroundResource(R.drawable.on);
					txtTitle.setText(getString(R.string.Recorder_On_Message));
	
					recordFlag = true;
	
					startService(intentService);
				} else {
					stopService(intentService);
				}
			} else {
				callRecordingSettings = new CallRecordingSettings();
			}
		}
		catch(Exception ex)
		{
			
		}

		// Highlights the All tab to match the list built above.
		txtAll.setBackgroundResource(R.color.buttonSelect);
		txtFavourite.setBackgroundResource(R.color.buttonUnSelect);
		txtIncoming.setBackgroundResource(R.color.buttonUnSelect);
		txtOutgoing.setBackgroundResource(R.color.buttonUnSelect);
				
		SetAlarm();
	}
	
	/**
	 * Schedules one wake-up broadcast to MyAlarmReceiver five days from now. Each time, the
	 * PendingIntent uses request code 0 and the same intent, so it matches the one from an earlier
	 * launch and AlarmManager replaces that alarm. Each creation of the activity therefore pushes
	 * the alarm to five days after the latest launch instead of stacking alarms.
	 */
	public void SetAlarm() 
	{
		AlarmManager am=(AlarmManager)getSystemService(Context.ALARM_SERVICE);
		
		Intent intent = new Intent(this, MyAlarmReceiver.class);	

		PendingIntent pendingIntent = PendingIntent.getBroadcast(this, 0, intent, 0);
		Calendar cal = Calendar.getInstance();
        
        // add 5 days to the calendar object
		cal.setTimeInMillis(System.currentTimeMillis());
        cal.add(Calendar.DATE, 5);
        am.set(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), pendingIntent);	        
	}
	
	/**
	 * Builds a display name without repeating the maker. With manufacturer "Maker", model "Maker
	 * X1" gives "Maker X1" and model "X1" also gives "Maker X1". startsWith is case-sensitive, so
	 * model "maker X1" gives "Maker maker X1". Any exception yields an empty string.
	 */
	public String getDeviceName() 
	{
		String name = "";
		
		try
		{
		  String manufacturer = Build.MANUFACTURER;
		  String model = Build.MODEL;
		  if (model.startsWith(manufacturer)) 
		  {
		    name = model;
		  } 
		  else
		  {
			  name =  manufacturer + " " + model;
		  }
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
			name = "";
		}
		
		return name;
	}
	
	/**
	 * Applies the new name that EditActivity returns in the Name extra. requestCode is not
	 * checked, so any OK result is applied to the row at selectedIndex. The shown row is updated
	 * by position. The matching entry in the full list is found by its index field, because
	 * positions in a filtered list differ from positions in callRecordingDetails. The whole list
	 * is then saved.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
	    if (resultCode == Activity.RESULT_OK) 
	    {
	        String result = data.getStringExtra("Name");
	        
	        if(result != null || !TextUtils.isEmpty(result))
	        {
		        // index is the entry's own id field, used to match the same entry across the two
		        // lists.
		        int index = callRecordingList.get(selectedIndex).index;
		        callRecordingList.get(selectedIndex).name = result;
		        
		        for(int i = 0; i < callRecordingDetails.size(); i++)
		        {
		        	if(callRecordingDetails.get(i).index == index)
		        	{
		        		callRecordingDetails.get(i).name = result;
		        		adapter.notifyDataSetChanged();
		        		break;
		        	}
		        }

		        adapter.notifyDataSetChanged();

		        Gson gsonObj = new Gson();
				String json = gsonObj.toJson(callRecordingDetails);
				
				SharedPreferences.Editor spe = preferences.edit();
				spe.putString(CallDetails, json);
				spe.commit();
	        }
	    }
	    
	    super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Shows the actions for one row. selectedIndex is a position in the list currently shown, and
	 * the item numbers 0 to 4 follow the order of the options array.
	 */
	protected void openDialog(final int selectedIndex) 
	{
		try
		{
			// The last option's label follows the current favourite state, so item 4 reads as add
			// or remove.
			String mark = getString(R.string.Add_to_favorite);
			
			if(callRecordingList.get(selectedIndex).isFav)
			{
				mark = getString(R.string.Remove_from_favorite);
			}
			
			final CharSequence[] options = { getString(R.string.Play),
					getString(R.string.Email_to_friend),
					getString(R.string.EditName),
					getString(R.string.Delete),
					mark };
	
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setIcon(R.drawable.icon);
			builder.setTitle(getString(R.string.Select_option));
			// No item is preselected (-1); choosing any item dismisses the dialog at once and then
			// runs that item's action.
			builder.setSingleChoiceItems(options, -1,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int item) {
							dialog.dismiss();
	
							if (item == 0) 
							{
								Intent sendIntent = new Intent();
								sendIntent.setAction(Intent.ACTION_VIEW);
								sendIntent.setDataAndType(Uri.fromFile(new File(callRecordingList.get(selectedIndex).path)), "audio/*");
								startActivity(sendIntent);
							}
							else if (item == 1) 
							{
								// Email: shares the file as a stream with a fixed subject through
								// a chooser, with the MIME type set to audio/3gp.
								Intent sendIntent = new Intent(Intent.ACTION_SEND);
								sendIntent.setType("audio/3gp");
	
								sendIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.Email_Subject));
	
								sendIntent.putExtra(android.content.Intent.EXTRA_STREAM, Uri.parse("file://" + callRecordingList.get(selectedIndex).path));
	
								startActivity(Intent.createChooser(sendIntent,"Send email..."));
							}
							else if (item == 2) 
							{
								// Edit name: sends the current name, or an empty string when it is
								// null, to EditActivity; the new name comes back through
								// onActivityResult.
								Intent intent = new Intent(CallRecordingAppActivity.this, EditActivity.class);
								intent.putExtra("Name", callRecordingList.get(selectedIndex).name==null?"" : callRecordingList.get(selectedIndex).name);
								startActivityForResult(intent, 0);
							}
							else if (item == 3) 
							{
								try
								{
									// Delete: the id and path are read before removal because
									// remove shifts the list. The entry leaves the shown list by
									// position and the full list by matching id. The full list is
									// then saved, the adapter refreshed and the file deleted if it
									// exists.
									int index = callRecordingList.get(selectedIndex).index;
									String path = callRecordingList.get(selectedIndex).path;
	
									callRecordingList.remove(selectedIndex);
	
									// The loop stops at the first entry with a matching id, and
									// the list is saved only when such a match is found.
									for(int j = 0; j < callRecordingDetails.size(); j++)
									{
										if(callRecordingDetails.get(j).index == index)
										{
											callRecordingDetails.remove(j);
											
											Gson gsonObj = new Gson();
											String json = gsonObj.toJson(callRecordingDetails);
											
											SharedPreferences.Editor spe = preferences.edit();
											spe.putString(CallDetails, json);
											spe.commit();
											
											break;
										}
									}
	
									adapter.notifyDataSetChanged();
	
									File file = new File(path);
	
									if(file.exists())
									{
										file.delete();
									}
								}
								catch(Exception ex)
								{
								    Log.e("Exception Deleting File:- ", "" + ex.toString());	
								}
							}
							else if (item == 4) 
							{
								try
								{
									// Favourite toggle: flipping the flag on the shown row also
									// changes the same object in callRecordingDetails, which is
									// what gets serialized. Under the Favourite filter, a row just
									// unmarked stays visible until a tab is tapped again, because
									// the list is not rebuilt here.
									callRecordingList.get(selectedIndex).isFav = !callRecordingList.get(selectedIndex).isFav;

									adapter.notifyDataSetChanged();
									
									Gson gsonObj = new Gson();
									String json = gsonObj.toJson(callRecordingDetails);

									SharedPreferences.Editor spe = preferences.edit();
									spe.putString(CallDetails, json);
									spe.commit();
								}
								catch(Exception ex)
								{
								    Log.e("Exception Deleting File:- ", "" + ex.toString());	
								}
							}
						}
					});
	
			AlertDialog alert = builder.create();
			alert.show();
		}
		catch(Exception ex)
		{
			Log.e("Error playing file:- ", ex.toString()+"");
		}
	}

	/**
	 * Reads the callRecordingList field on every call, so reassigning it and calling
	 * notifyDataSetChanged shows a new filter. getItem returns null and getItemId returns 0;
	 * clicks are handled by position instead.
	 */
	public class CallRecordingAdapter extends BaseAdapter {
		private LayoutInflater layoutInflater;

		public CallRecordingAdapter() {
			layoutInflater = (LayoutInflater) CallRecordingAppActivity.this
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		public int getCount() {
			return callRecordingList.size();
		}

		public Object getItem(int position) {
			return null;
		}

		public long getItemId(int position) {
			return 0;
		}

		/**
		 * Reuses recycled rows. The ViewHolder caches the four text views when a row is first
		 * inflated, while the three image views are looked up again on each call.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = layoutInflater.inflate(R.layout.row_callrecorder,
						null);

				holder.txtTitle = (TextView) convertView
						.findViewById(R.id.txtTitle);
				holder.txtTime = (TextView) convertView
						.findViewById(R.id.txtTime);
				holder.txtNumber = (TextView) convertView
						.findViewById(R.id.txtNumber);
				holder.txtDateTime = (TextView) convertView
						.findViewById(R.id.txtDateTime);

				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			holder.imgUser = (ImageView) convertView.findViewById(R.id.imgUser);

			try
			{
				// Shows the stored photo URI. A missing URI, or any failure while setting it,
				// falls back to the app icon.
				if(callRecordingList.get(position).photoURI != null)
				{
					holder.imgUser.setImageURI(Uri.parse(callRecordingList.get(position).photoURI));
				}
				else
				{
					holder.imgUser.setImageResource(R.drawable.icon);
				}
			}
			catch(Exception ex)
			{
				holder.imgUser.setImageResource(R.drawable.icon);
			}

			holder.imgIsIncoming = (ImageView) convertView
					.findViewById(R.id.imgIsIncoming);

			if (callRecordingList.get(position).isIncoming == true) {
				holder.imgIsIncoming.setImageResource(R.drawable.incoming);
			} else {
				holder.imgIsIncoming.setImageResource(R.drawable.outgoing);
			}

			holder.imgFav = (ImageView) convertView
					.findViewById(R.id.imgFavourite);

			// GONE hides the favourite marker without leaving space for it.
			if (callRecordingList.get(position).isFav == true) {
				holder.imgFav.setVisibility(View.VISIBLE);
			} else {
				holder.imgFav.setVisibility(View.GONE);
			}

			// Rows with no saved name show the fixed text xxx.
			if (callRecordingList.get(position).name != null
					&& callRecordingList.get(position).name.length() > 0) {
				holder.txtTitle
						.setText(
								callRecordingList.get(position).name );
			} else {
				holder.txtTitle.setText("xxx");
			}

			holder.txtTime.setText(callRecordingList.get(position).time);
			holder.txtNumber.setText(callRecordingList.get(position).phoneNumber);
			holder.txtDateTime.setText(callRecordingList.get(position).dateTime2);

			return convertView;
		}

		/**
		 * Stored as the row view's tag, so a recycled row skips the text view lookups.
		 */
		public class ViewHolder {
			ImageView imgUser;
			ImageView imgIsIncoming;
			ImageView imgFav;
			TextView txtTitle;
			TextView txtNumber;
			TextView txtTime;
			TextView txtDateTime;
		}
	}

	public void onCallEnd() 
	{
		
	}

	/**
	 * Removes recordings older than the age chosen by the autocleaning value, together with their
	 * files, then saves the remaining list. Ages in whole days are 2 for value 2, 7 for 3, 14 for
	 * 4, 30 for 5 and 1 for 6. It is called only from onCreate, before callRecordingList is built,
	 * so the shown list never holds removed entries.
	 */
	private void cleanData(String days)
	{
		try
		{
    		// Walks backwards so that remove(i) only shifts entries that were already visited.
    		for(int i = callRecordingDetails.size()-1; i >= 0; i--)
    		{
		        Calendar beginCalendar = Calendar.getInstance();
		        Calendar finishCalendar = Calendar.getInstance();
		        // Uses the date format held by MyCallRecordingService. A single unparsable date
		        // throws ParseException, which ends the whole loop and skips the save below.
		        Date oldDate = MyCallRecordingService.simpleDateFormat.parse(callRecordingDetails.get(i).dateTime);
		        Date newDate =  finishCalendar.getTime();
				beginCalendar.setTime(oldDate);
				finishCalendar.setTime(newDate);
    		    long diff = beginCalendar.getTimeInMillis() - finishCalendar.getTimeInMillis();

    		    // age of the recording in whole days, negative for past recordings
    		    int dayCount = (int) (diff / (24 * 60 * 60 * 1000));
    		    
    		    // Example: a recording 2.5 days old gives a diff of -216,000,000 ms. That divides
    		    // to -2.5, which truncates toward zero to -2, so option 2 removes it. A recording
    		    // 1.9 days old truncates to -1 and is kept.
    		    if(days.equals("2"))
    		    {
    		    	if(dayCount <= -2)
    		    	{
    		    		try
    		    		{
    		    			String path = callRecordingDetails.get(i).path;
    		    			
    		    			callRecordingDetails.remove(i);
    		    	        
    		    			File f = new File(path);
    		    			
    		    			if(f.exists())
    		    			{
    		    				f.delete();
    		    			}
    		    		}
    		    		catch(Exception ex)
    		    		{
    		    			Log.e("Exception Deleting File:- ", ex.toString()+"");
    		    		}
    		    	}
    		    }
    		    else if(days.equals("3"))
    		    {
    		    	if(dayCount <= -7)
    		    	{
    		    		try
    		    		{
    		    			String path = callRecordingDetails.get(i).path;
    		    			
    		    			callRecordingDetails.remove(i);
    		    	        
    		    			File f = new File(path);
    		    			
    		    			if(f.exists())
    		    			{
    		    				f.delete();
    		    			}
    		    		}
    		    		catch(Exception ex)
    		    		{
    		    			Log.e("Exception Deleting File:- ", ex.toString()+"");
    		    		}
    		    	}
    		    }
    		    else if(days.equals("4"))
    		    {
    		    	if(dayCount <= -14)
    		    	{
    		    		try
    		    		{
    		    			String path = callRecordingDetails.get(i).path;
    		    			
    		    			callRecordingDetails.remove(i);
    		    	        
    		    			File f = new File(path);
    		    			
    		    			if(f.exists())
    		    			{
    		    				f.delete();
    		    			}
    		    		}
    		    		catch(Exception ex)
    		    		{
    		    			Log.e("Exception Deleting File:- ", ex.toString()+"");
    		    		}
    		    	}
    		    }
    		    else if(days.equals("5"))
    		    {
    		    	if(dayCount <= -30)
    		    	{
    		    		try
    		    		{
    		    			String path = callRecordingDetails.get(i).path;
    		    			
    		    			callRecordingDetails.remove(i);
    		    	        
    		    			File f = new File(path);
    		    			
    		    			if(f.exists())
    		    			{
    		    				f.delete();
    		    			}
    		    		}
    		    		catch(Exception ex)
    		    		{
    		    			Log.e("Exception Deleting File:- ", ex.toString()+"");
    		    		}
    		    	}
    		    }
    		    else if(days.equals("6"))
    		    {
    		    	// Option 6 removes anything at least one full day old.
    		    	if(dayCount <= -1)
    		    	{
    		    		try
    		    		{
    		    			String path = callRecordingDetails.get(i).path;
    		    			
    		    			callRecordingDetails.remove(i);
    		    	        
    		    			File f = new File(path);
    		    			
    		    			if(f.exists())
    		    			{
    		    				f.delete();
    		    			}
    		    		}
    		    		catch(Exception ex)
    		    		{
    		    			Log.e("Exception Deleting File:- ", ex.toString()+"");
    		    		}
    		    	}
    		    }
    		}
    		
    		// The list is saved even when nothing was removed.
    		Gson gsonObj = new Gson();
			String json = gsonObj.toJson(callRecordingDetails);
			
			SharedPreferences.Editor spe = preferences.edit();
			spe.putString(CallDetails, json);
			spe.commit();
		}
		catch(ParseException ex)
		{
			Log.e("Error Parsing Data:-", ex.toString()+"");
		}
		catch(Exception ex)
		{
			Log.e("Error Converting Data:-", ex.toString()+"");
		}
	}

	/**
	 * Dispatches on the view id. Each tab case rebuilds callRecordingList from
	 * callRecordingDetails and highlights its own tab. With no saved recordings, the list is left
	 * as it was and only the highlight changes.
	 */
	public void onClick(View view) 
	{
		
		switch (view.getId()) 
		{
			case R.id.btnSettings: 
			{
						Intent intent = new Intent(CallRecordingAppActivity.this, SettingsActivity.class);
						startActivity(intent);
			}
			break;
			case R.id.btnOnOff: 
			{
						// The service is started or stopped first. recordFlag is then flipped,
						// copied into callRecordingSettings and saved, so onCreate restores the
						// same state next time.
						if (recordFlag == true) 
						{
							btnOnOff.setBackgroundResource(R.drawable.off);
				
							txtTitle.setText(getString(R.string.Recorder_Off_Message));
				
							stopService(intentService);
						} 
						else 
						{
							btnOnOff.setBackgroundResource(R.drawable.on);
				
							txtTitle.setText(getString(R.string.Recorder_On_Message));
				
							startService(intentService);
						}
						
						recordFlag = !recordFlag;
				
						Gson gsonObj = new Gson();
						callRecordingSettings.recordingFlag = recordFlag;
						String json = gsonObj.toJson(callRecordingSettings);
						
						SharedPreferences.Editor spe = preferences.edit();
						spe.putString(CallSettings, json);
						spe.commit();
			}
			break;
			case R.id.txtAll:{
						if (callRecordingDetails != null		&& callRecordingDetails.size() > 0) 
						{
							callRecordingList = new ArrayList<CallRecordingDetail>();
				
							for (int i = 0; i < callRecordingDetails.size(); i++) {
								 callRecordingList.add(callRecordingDetails.get(i));
							}
				
							// An adapter is created here only when onCreate did not make one.
							if (adapter == null) {
								adapter = new CallRecordingAdapter();
							}
				
							adapter.notifyDataSetChanged();
						}
				
						txtAll.setBackgroundResource(R.color.buttonSelect);
						txtFavourite.setBackgroundResource(R.color.buttonUnSelect);
						txtIncoming.setBackgroundResource(R.color.buttonUnSelect);
						txtOutgoing.setBackgroundResource(R.color.buttonUnSelect);
			}
			 break;
			case R.id.txtFavourite:{
							if (callRecordingDetails != null	&& callRecordingDetails.size() > 0) 
							{
								callRecordingList = new ArrayList<CallRecordingDetail>();
					
								for (int i = 0; i < callRecordingDetails.size(); i++) 
								{
									 // Favourite keeps only entries whose isFav is set, in their
									 // stored order.
									 if (callRecordingDetails.get(i).isFav)
									 {
										callRecordingList.add(callRecordingDetails.get(i));
									 }
								}
					
								if (adapter == null)
								{
									adapter = new CallRecordingAdapter();
								}
					
								adapter.notifyDataSetChanged();
							}
					
							txtAll.setBackgroundResource(R.color.buttonUnSelect);
							txtFavourite.setBackgroundResource(R.color.buttonSelect);
							txtIncoming.setBackgroundResource(R.color.buttonUnSelect);
							txtOutgoing.setBackgroundResource(R.color.buttonUnSelect);
			}
			break;
			case R.id.txtIncoming:{
						if (callRecordingDetails != null		&& callRecordingDetails.size() > 0) 
						{
							callRecordingList = new ArrayList<CallRecordingDetail>();
				
							for (int i = 0; i < callRecordingDetails.size(); i++) 
							{
								 // Incoming keeps only entries flagged isIncoming.
								 if (callRecordingDetails.get(i).isIncoming)
								 {
									callRecordingList.add(callRecordingDetails.get(i));
								 }
							}
				
							if (adapter == null)
							{
								adapter = new CallRecordingAdapter();
							}
				
							adapter.notifyDataSetChanged();
						}
				
						txtAll.setBackgroundResource(R.color.buttonUnSelect);
						txtFavourite.setBackgroundResource(R.color.buttonUnSelect);
						txtIncoming.setBackgroundResource(R.color.buttonSelect);
						txtOutgoing.setBackgroundResource(R.color.buttonUnSelect);
			}
			break;
			case R.id.txtOutgoing:{
						if (callRecordingDetails != null		&& callRecordingDetails.size() > 0) 
						{
							callRecordingList = new ArrayList<CallRecordingDetail>();
				
							for (int i = 0; i < callRecordingDetails.size(); i++) 
							{
								 // Outgoing is every entry not flagged as incoming.
								 if (!callRecordingDetails.get(i).isIncoming) 
								 {
									callRecordingList.add(callRecordingDetails.get(i));
								 }
							}
				
							if (adapter == null) {
								adapter = new CallRecordingAdapter();
							}
				
							adapter.notifyDataSetChanged();
						}
				
						txtAll.setBackgroundResource(R.color.buttonUnSelect);
						txtFavourite.setBackgroundResource(R.color.buttonUnSelect);
						txtIncoming.setBackgroundResource(R.color.buttonUnSelect);
						txtOutgoing.setBackgroundResource(R.color.buttonSelect);
			}
			break;
		}
	}
}
