/*
 * Schedules and cancels local notifications through AlarmManager. Scheduling packs the fields into
 * a broadcast intent aimed at the app's AlertReceiver class and sets a one-shot alarm; when it
 * fires, BaseAlertReceiver reads the fields back and shows the notification. The tag is used both
 * as the PendingIntent request code and as the notification id. Scheduling again with the same tag
 * therefore replaces the earlier alarm, and cancelling with that tag clears both the pending alarm
 * and a notification already shown.
 */
package com.renralia.plugin.notification;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.renralia.util.CheckUtil;
import com.renralia.util.ResourceUtil;
import com.renralia.util.log.Logger;

import java.util.Calendar;
import java.util.TimeZone;

/**
 * Counting from zero, PendingIntent is overwritten by the last time registered.
 *
 * @see ShowNotification
 */
public class BaseAlertSender {
	private static final String TAG = "AlertSender";
	/**
	 * Cancel registered notifications.
	 * 
	 * @param tag
	 * 	  ID to identify notification. (0-)
	 */
	public void localPushCancelInJava(Activity activity, int tag) {
		Logger.debug(TAG, "localPushCancelInJava - start -");

		if(CheckUtil.isDeadActivity(activity)) {
			return;
		}
		
		// The cancel intent needs the same action, component and request code as the scheduled one
		// for getBroadcast to return a matching PendingIntent. Extras play no part in that match.
		Intent intent = LocalPushSinglton.getInstance().getLocalPushIntent(activity);
		intent.setAction(ParamConstant.KEY_ALERT_ACTION);
		intent.putExtra(ParamConstant.KEY_MESSAGE, "");
		intent.putExtra(ParamConstant.KEY_TAG, tag);

		PendingIntent pendingIntent = PendingIntent.getBroadcast(activity, tag, intent,
				PendingIntent.FLAG_UPDATE_CURRENT);
		LocalPushSinglton.getInstance().getAlarmManager(activity).cancel(pendingIntent);
		
		NotificationManager notificationManager = (NotificationManager)activity.getSystemService(Context.NOTIFICATION_SERVICE);
		// Also removes a notification that was already posted under this tag.
		notificationManager.cancel(tag);

		Logger.debug(TAG, "localPushCancelInJava - end -");
	}

	/**
	 * Schedule notification.
	 *
	 * @param activity
	 *	  parent.
	 * @param packageName
	 *	  Package name of application.
	 * @param className
	 *	  Class name of Activity.
	 * @param title
	 *	  Title(empty is set application name).
	 * @param smallIcon
	 *	  Notification icon.
	 * @param tickerMessages
	 *	  Ticker messages.
	 * @param messages
	 *	  notification message.
	 * @param times
	 *	  Delay until notification in milliseconds.
	 * @param tag
	 *	  ID to identify notification. (0-)
	 * @param timeZoneId
	 *	  Time zone.
	 * @param isAutoCancel
	 *	  Whether the notification is dismissed when tapped.
	 */
	public void localPushInJava(Activity activity, String packageName, String className, String title, 
								String smallIcon, String tickerMessages, String messages, 
								long times, int tag, String timeZoneId, boolean isAutoCancel)
	{
		Logger.debug(TAG, "localPushInJava - start -");
		
		if(CheckUtil.isDeadActivity(activity) || CheckUtil.isEmpty(packageName)) {
			return;
		}
		
		TimeZone timeZone = null;
		if(CheckUtil.isEmpty(timeZoneId)) {
			timeZone = TimeZone.getDefault();
		} else {
			try {
				// TimeZone.getTimeZone returns GMT for an unrecognised ID rather than throwing.
				timeZone = TimeZone.getTimeZone(timeZoneId);
			} catch (Exception e) {
				Logger.debug(TAG, "TimeZone=", timeZoneId);
				return;
			}
		}

		if (CheckUtil.isEmpty(title)) {
			title = ResourceUtil.getAppNameString(activity);
		}
		
		Integer smallIconId = ResourceUtil.getSmallIconID(activity, smallIcon);
		// A null id means the icon could not be resolved, so nothing is scheduled.
		if (smallIconId == null) {
			Logger.debug(TAG, "small icon id error");
			return;
		} else {
			Logger.debug(TAG, "small icon id = " + smallIconId);			
		}
		
		Calendar calSet = Calendar.getInstance();
		// The trigger time is absolute: for example, times = 60000 fires one minute after this
		// call.
		calSet.setTimeInMillis(System.currentTimeMillis()+ times);
		// Setting the zone changes only how the calendar fields read. getTimeInMillis stays the
		// same, so the time zone does not move the trigger time.
		calSet.setTimeZone(timeZone);
		Logger.debug(TAG, "push notice is ", String.valueOf(calSet.getTimeInMillis()));

		Intent intent = LocalPushSinglton.getInstance().getLocalPushIntent(activity);
		intent.setAction(ParamConstant.KEY_ALERT_ACTION);
		intent.putExtra(ParamConstant.KEY_PACKAGE_NAME, packageName);
		intent.putExtra(ParamConstant.KEY_CLASS_NAME, className);
		intent.putExtra(ParamConstant.KEY_TITLE, title);
		intent.putExtra(ParamConstant.KEY_SMALL_ICON_ID, smallIconId);
		intent.putExtra(ParamConstant.KEY_TICKER_MESSAGES, tickerMessages);
		intent.putExtra(ParamConstant.KEY_MESSAGE, messages);
		intent.putExtra(ParamConstant.KEY_TAG, tag);
		intent.putExtra(ParamConstant.KEY_AUTO_CANCEL, isAutoCancel);

		PendingIntent pendingIntent = PendingIntent.getBroadcast(activity, tag, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		// Clears any alarm already set for this tag before setting the new one.
		LocalPushSinglton.getInstance().getAlarmManager(activity).cancel(pendingIntent);
		// An RTC alarm does not wake the device. If the device is asleep, it is delivered when the
		// device next wakes.
		LocalPushSinglton.getInstance().getAlarmManager(activity).set(AlarmManager.RTC, calSet.getTimeInMillis(), pendingIntent);

		Logger.debug(TAG, "localPushInJava - end -");
	}
	
	/**
	 * Holds no state, and a single instance supplies the intent and the AlarmManager to both
	 * methods.
	 */
	protected static class LocalPushSinglton {
		private static final LocalPushSinglton instance = new LocalPushSinglton();
		
		private LocalPushSinglton() {}
		public static LocalPushSinglton getInstance() {
			return instance;
		}
		
		private Intent getLocalPushIntent(Activity activity) {
			Class<?> cls = null;
			
			try {
				// The receiver is looked up by convention as the class AlertReceiver in the
				// application's package.
				cls = Class.forName(activity.getPackageName() + ".AlertReceiver");
				Logger.debug(TAG, cls.getName());
			} catch (ClassNotFoundException e) {
				// Without that class the intent has no component, so the alarm broadcasts only the
				// action.
				return new Intent();
			}
			
			Intent intent = new Intent(activity, cls);
			return intent;
		}
		
		private AlarmManager getAlarmManager(Activity activity) {
			return (AlarmManager)activity.getSystemService(Context.ALARM_SERVICE);
		}
		
	}
}
