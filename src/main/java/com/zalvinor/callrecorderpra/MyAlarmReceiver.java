/*
 * Posts a notification whose ticker and text come from the Application_not_used string; tapping it
 * opens CallRecordingAppActivity. Its id differs from the ids used by the recording services, so
 * it does not replace their notifications.
 */
package com.zalvinor.callrecorderpra;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class MyAlarmReceiver extends BroadcastReceiver {

	public static final int NOTIFICATION_ID_RECEIVED = 4658;

	@Override
	public void onReceive(Context context, Intent intent) {

		NotificationManager nm = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification notif = new Notification(R.drawable.icon,
			context.getString(R.string.Application_not_used), System.currentTimeMillis());

		// FLAG_AUTO_CANCEL removes the notification once the user taps it.
		notif.flags = Notification.FLAG_AUTO_CANCEL;

		notif.setLatestEventInfo(context,
			context.getString(R.string.app_name), context.getString(R.string.Application_not_used),
			PendingIntent.getActivity(context, 0, new Intent(context, CallRecordingAppActivity.class), 0));

		nm.notify(NOTIFICATION_ID_RECEIVED, notif);
	}

}
