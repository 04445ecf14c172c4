/*
 * Collects the string keys for notification parameters passed as extras; GCMNotificationService
 * reads its toast text under KEY_MESSAGE.
 */
package com.renralia.sus.ropng;

public class ParamConstant {
	
	// Parameter
	public static final String KEY_NOTIFICATION = "notification";
	public static final String KEY_PACKAGE_NAME = "packageName";
	public static final String KEY_CLASS_NAME = "className";
	public static final String KEY_TICKER_MESSAGES = "tickerMessages";
	public static final String KEY_ALERT_ACTION = "alertAction";
	public static final String KEY_SMALL_ICON_ID = "smallIconId";
	public static final String KEY_AUTO_CANCEL = "isAutoCancel";
	public static final String KEY_TITLE = "title";
	/**
	 * If the sender omits this extra, getStringExtra returns null.
	 */
	public static final String KEY_MESSAGE = "message";
	public static final String KEY_TAG = "tag";
	

}
