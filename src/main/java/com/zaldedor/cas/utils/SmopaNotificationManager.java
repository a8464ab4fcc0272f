/*
 * Shows a single ongoing status-bar notification that opens a chosen activity when tapped. The
 * shared instance needs init for the system service and context and setActivity for the target
 * class; until both are set, showOrReplace only stores the text, and setActivity later shows what
 * was stored. notifyUser posts messages or exception text under one id, replacing what is shown,
 * and dismiss cancels everything and drops the context.
 */
package com.zaldedor.cas.utils;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.zaldedor.cas.R;
import com.zaldedor.cas.log.app.SLog;

/**
 * 
 * Manager for notifying user about an exception occured durng background operation
 *
 */
public class SmopaNotificationManager {

	private static SmopaNotificationManager mInstance;

	/**
	 * Created on first call without locking; all callers share this instance.
	 */
	public static SmopaNotificationManager getInst() {
		if (mInstance == null)
			mInstance = new SmopaNotificationManager();
		return mInstance;
	}

	private SmopaNotificationManager() {
	}

	// notification manager intance
	private NotificationManager manager;

	/**
	 * Every call here uses this id, so each new message replaces the previous one instead of
	 * stacking.
	 */
	private int NOTIFICATION_ID = 1;
	
	private Class activity;
	
	private String lastTitle, lastContent;

	private Context appContext;

	/**
	 * To be called once
	 * 
	 * @param context
	 */
	public void init(Context context) {
		this.manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		// Keeps the application context rather than the caller, so it outlives the activity passed
		// in.
		this.appContext = context.getApplicationContext();
	}

	/**
	 * Dismisses all notifications currently showing and nulls resources. Call this when you are done with the notification manager
	 */
	public void dismiss() {
		if(manager != null)
			manager.cancelAll();
		// Only the service and context are dropped; activity and the last texts survive, so init
		// followed by setActivity shows the old message again.
		this.manager = null;
		this.appContext = null;
	}

	/**
	 * The clicking of the user on a shown notification will direct it to this
	 * activity
	 * @param context the context to be set
	 */
	public void setActivity(Context context) {
		// Only the class is kept; if no title was stored yet, the replay below logs and returns.
		this.activity = context.getClass();
		showOrReplace(lastTitle, lastContent, NOTIFICATION_ID);
	}

	/**
	 * Shows a ticker text, a title, and an extra description to the user
	 * 
	 * @param contentTitle the title to be shown
	 * @param contentText
	 *            the description to be shown
	 */
	public void showOrReplace(String contentTitle, String contentText) {
		showOrReplace(contentTitle, contentText, NOTIFICATION_ID);
	}
	
	
	/**
	 * Shows a ticker text, a title, and an extra description to the user
	 * 
	 * @param contentTitle the title to be shown
	 * @param contentText
	 *            the description to be shown
	 * @param id
	 *            the notification id must be unique for each notification
	 */
	public void showOrReplace(String contentTitle, String contentText,
			int id) {
		
		// Stored even when nothing can be shown yet, so setActivity can replay it.
		lastTitle = contentTitle;
		lastContent = contentText;

		// Until an activity is set, the text is only kept; setActivity shows it.
		if (appContext == null || manager == null || contentTitle == null || activity == null) {
			SLog.i("SmopaNoficiationManager is not initialized. Aborting showing: "
					+ contentTitle + ", " + contentText);
			return;
		}

		Intent notificationIntent = new Intent(appContext, activity);

		notificationIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

		// FLAG_UPDATE_CURRENT reuses the PendingIntent for request code 0 and updates it rather
		// than making another.
		PendingIntent contentIntent = PendingIntent.getActivity(appContext, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

		int icon = R.drawable.cac_ic_launcher_logo;

		long when = System.currentTimeMillis();

		Notification notification = new Notification(icon, contentTitle, when);
		// Ongoing, so the user cannot swipe it away; only cancelling through dismiss removes it.
		notification.flags |= Notification.FLAG_ONGOING_EVENT;

		notification.setLatestEventInfo(appContext, contentTitle, contentText, contentIntent);
		
		this.manager.notify(id, notification);
	}
	
	
	/**
	 * Notifies the user about a message
	 * @param message the message to be shown to the user in a system notification
	 */
	public void notifyUser(String message){
		// Before init the message is dropped, not stored for replay.
		if(appContext==null)
			return;
		
		 showOrReplace(appContext.getString(R.string.app_name),message, NOTIFICATION_ID);
	}
	
	/**
	 * Notifies the user about an exception
	 * @param e
	 */
	public void notifyUser(Throwable e){
		// Runs even before init; the text is then only stored and the exception still logged.
		showOrReplace("SmopaException",e.getMessage(),  NOTIFICATION_ID);
		SLog.e(e);
	}

}
