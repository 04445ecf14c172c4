package com.renralia.plugin.notification;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;

import com.renralia.util.CheckUtil;
import com.renralia.util.ResourceUtil;
import com.renralia.util.log.Logger;

/**
 * Show notification for local push message.
 */
public class ShowNotification {
	private static final String TAG = "ShowNotification";

	/** Private Constructor */
	private ShowNotification() {}

	/**
	 * Show notification message.
	 * 
	 * @param context
	 *	  Context
	 * @param className
	 *	  Activity name of notification source. If empty, com.renralia.plugin.MainActivity is used.
	 * @param title
	 *	  Title(empty is set application name).
	 * @param smallIconId
	 *	  Notification icon(0 is set app_icon).
	 * @param tickerMessages
	 *	  Ticker messages(empty is set application name).
	 * @param messages
	 *	  Notification message.
	 * @param tag
	 *	  ID to identify notification. (0-)
	 * @param isAutoCancel
	 *	  Whether the notification is dismissed when tapped.
	 */
	public static void sendNotify(Context context, String className, 
			String title, int smallIconId, String tickerMessages, 
			String messages, final int tag, boolean isAutoCancel) {

        Logger.debug(TAG, "sendNotify BigTextStyle -- start");
        
        // Register Intent.
		if (CheckUtil.isEmpty(messages)) {
			// An empty message shows nothing, even though the alarm has fired.
			return;
		} else {

			Intent intent = new Intent();
			if (!CheckUtil.isEmpty(className)) {
				intent.setClassName(context, className);
			} else {
				// Fallback target when no class name was scheduled.
				intent.setClassName(context, "com.renralia.plugin.MainActivity");
			}
			intent.setAction(Intent.ACTION_MAIN);
			intent.addCategory(Intent.CATEGORY_LAUNCHER);
			intent.putExtra(ParamConstant.KEY_NOTIFICATION, true);
			
			// The request code is the tag, so notifications with different tags keep separate tap
			// intents. The same tag overwrites the extras.
			PendingIntent contentIntent = PendingIntent.getActivity(context, tag, intent, PendingIntent.FLAG_UPDATE_CURRENT);
	        
			// Create Notification class.
			NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
			builder.setContentIntent(contentIntent);
	    	
	    	if (CheckUtil.isEmpty(tickerMessages)) {
	    		tickerMessages = ResourceUtil.getAppNameString(context);
	    	}
	    	Logger.debug(TAG, "Ticker :" + tickerMessages);
	    	builder.setTicker(tickerMessages);
	

			if (CheckUtil.isEmpty(title)) {
	    		title = ResourceUtil.getAppNameString(context);
	    	}
			Logger.debug(TAG, "Title :" + title);
	    	builder.setContentTitle(title);
	    	
	    	Logger.debug(TAG, "Message :" + messages);
	    	builder.setContentText(messages);
	    	
	    	int iconId = smallIconId;
    		Logger.debug(TAG, "iconId(Before) :" + iconId);	
	    	if(iconId == 0)
	    	{
	    		// Resolves 0 to the app_icon resource so that both the large icon and the
	    		// pre-Lollipop small icon have an image.
	    		iconId = ResourceUtil.getSmallIconID(context,"app_icon");
	    	}
	    	Logger.debug(TAG, "iconId(After)  :" + iconId);
	    	
	    	// Set same icon  Image for android4x, white icon for android5x.
	    	Bitmap largeIcon = BitmapFactory.decodeResource(context.getResources(), iconId);
	    	
	        // The notice_icon_background colour resource must exist in the app.
	        builder.setColor(ContextCompat.getColor(context,ResourceUtil.getColorID(context,"notice_icon_background")));
	        
	    	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
	    		builder.setSmallIcon(ResourceUtil.getSmallIconID(context,"push_icon"));
	    	} else {
	    		builder.setSmallIcon(iconId);
	    	}
	    	
	    	builder.setLargeIcon(largeIcon);
	    	builder.setWhen(System.currentTimeMillis());
	        builder.setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS);
	        builder.setAutoCancel(isAutoCancel);
	        
	        // Create BigTextStyle class.
	    	NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle(builder);
	    	bigTextStyle.bigText(messages);
	    	bigTextStyle.setBigContentTitle(title);
	    	
	    	// Show notifications.
	        NotificationManager manager  
	               = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE); 
	        // Posting with an existing tag replaces the notification shown under that id.
	        manager.notify(tag , bigTextStyle.build());
	        Logger.debug(TAG, "sendNotify BigTextStyle -- end");
		}
	}
	
	
}
