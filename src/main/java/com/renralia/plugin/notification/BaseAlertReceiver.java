/*
 * Receives the broadcast fired by the alarm that BaseAlertSender schedules, reads the notification
 * fields from the extras under ParamConstant keys, and passes them to ShowNotification.sendNotify.
 * Absent extras fall back to empty strings, 0, or true for auto-cancel.
 */
package com.renralia.plugin.notification;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.renralia.util.log.Logger;

/**
 * BroadcastReceiver for sending notification.
 *
 * @see BaseAlertSender
 * @see ShowNotification
 */
public class BaseAlertReceiver extends BroadcastReceiver{
	private static final String TAG = "AlertReceiver";
	
	@Override
	public void onReceive(Context context, Intent intent) {
		Logger.debug(TAG, "onReceive - start");
		
		// Parameter error.
		if (context == null || intent == null) {
			// Exits silently, so a malformed broadcast shows nothing.
			return;
		}
		Bundle paramsBundle = intent.getExtras();
		if (paramsBundle == null) {
			return;
		}
		
		String packageName = paramsBundle.getString(ParamConstant.KEY_PACKAGE_NAME, "");
		
		// Get parameters.
		String className = paramsBundle.getString(ParamConstant.KEY_CLASS_NAME, "");
		String title = paramsBundle.getString(ParamConstant.KEY_TITLE, "");
		// A value of 0 makes sendNotify look up the app_icon drawable instead.
		int smallIconId = paramsBundle.getInt(ParamConstant.KEY_SMALL_ICON_ID, 0);
		String tickerMessages = paramsBundle.getString(ParamConstant.KEY_TICKER_MESSAGES, "");
		// An empty message makes sendNotify return without showing anything.
		String message = paramsBundle.getString(ParamConstant.KEY_MESSAGE, "");
		int tag = paramsBundle.getInt(ParamConstant.KEY_TAG, 0);
		// Defaulting to true means the notification is dismissed on tap unless the sender says
		// otherwise.
		boolean isAutoCancel = paramsBundle.getBoolean(ParamConstant.KEY_AUTO_CANCEL, true); // default : true

		// Sending notification.
		ShowNotification.sendNotify(context, className, title, smallIconId, tickerMessages, message, tag, isAutoCancel);
		
		Logger.debug(TAG, "onReceive - end -");
	}

}
