/*
 * Answers the boot-completed broadcast by posting a notification that asks whether to start the
 * app; tapping it opens AdVanishMain. The NotificationManager it uses is kept in a static field
 * exposed through the getter, and any error while posting is swallowed, so the receiver returns
 * quietly.
 */
package com.talrora.advanish;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class BroadCastAdvanish extends BroadcastReceiver {
	 /**
	  * Posting again with this same id replaces the earlier notification instead of adding a
	  * second one.
	  */
	 private int NOTIFICATION_ID = 8;
	 
	 private static NotificationManager myNotificationManager ;
	 
	public static NotificationManager getMyNotificationManager() {
		return myNotificationManager;
	}

	public void setMyNotificationManager(
			NotificationManager MyNotificationManager) {
		BroadCastAdvanish.myNotificationManager = MyNotificationManager;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		// Any other action delivered to this receiver does nothing.
		if (intent.getAction().equals(Intent.ACTION_BOOT_COMPLETED)) {
			try{
			myNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			CharSequence NotificationTicker = "AdVanish"; 
			CharSequence NotificationTitle = "AdVanish";
			CharSequence NotificationContent = "Start AdVanish??";
			
			@SuppressWarnings("deprecation")
			Notification notification = new Notification(
					R.drawable.adv, NotificationTicker,
					0);
	 
			Intent notificationIntent = new Intent(Intent.ACTION_MAIN);
			notificationIntent.setClass(context.getApplicationContext(),
					AdVanishMain.class);
			// SINGLE_TOP with CLEAR_TOP reuses a running AdVanishMain at the top of its task
			// instead of stacking a new copy.
			notificationIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			notificationIntent
					.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	 
			PendingIntent contentIntent = PendingIntent.getActivity(
					context.getApplicationContext(), 0, notificationIntent, 0);
	 
			notification.setLatestEventInfo(context.getApplicationContext(),
					NotificationTitle, NotificationContent, contentIntent);
			myNotificationManager.notify(NOTIFICATION_ID, notification);
	 	
		}catch (Exception e) {
			}
		}
	}

}
