/*
 * Static helpers that read device and app details through the activity from
 * CommonPlugin.getCurrentActivity() and return them as strings. Most getters turn a failure into
 * an empty string, though getAppliVersion can pass on a null versionName. getTerminalKey reuses
 * getAndroidID as its last part. The private constructor blocks instances, and every public method
 * is static.
 */
package com.renralia.plugin;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.renralia.util.CommonPlugin;
import com.renralia.util.log.Logger;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

/**
 * Android端末機能Pluginソースです。
 */
public class AndroidPlugin {
	
	private AndroidPlugin() {
		//何もしない
	}
	
	
	@SuppressWarnings("deprecation")
	public static void outputActivityClassName(){
		Activity currentActivity = CommonPlugin.getCurrentActivity();
		try {
			if (currentActivity != null) {
				ActivityManager am = (ActivityManager)currentActivity.getSystemService(Activity.ACTIVITY_SERVICE);
				// getRunningTasks lists the most recent task first, so element 0 is the foreground
				// task; an empty list or a refused call throws and the catch below swallows it.
				ActivityManager.RunningTaskInfo task = am.getRunningTasks(3).get(0);
				String cls = task.topActivity.getClassName();
				Logger.debug("PLUGIN:outputActivityClassName", cls);
			}
		} catch (Exception e) {
			//何もしない
		}
	}
	
	/**
	 * ターミナルキーを取得します。
	 * <p>
	 * デバイスがサポートしている値を連結させ、一つの文字列として返します。
	 * 連結させている値は、SimカードのID・IMEI・シリアルナンバーそしてAndroid IDです。
	 * </p>
	 * @return ターミナルキー
	 */
	@SuppressLint("InlinedApi")
	public static String getTerminalKey(){
		Activity activity = CommonPlugin.getCurrentActivity();
		if(activity == null){
			return "";
		}

		// Both telephony reads share one try: if the first read throws, both values stay null; if
		// the second throws, simSerial is kept.
		String deviceID = null, simSerial = null;
		try{
			TelephonyManager telManager = (TelephonyManager)activity.getSystemService(Activity.TELEPHONY_SERVICE);
			simSerial = telManager.getSubscriberId();
			deviceID =telManager.getDeviceId();
		}catch(Exception e){
			//何もしない
		}
		String serialId = Build.SERIAL;
		// Build.SERIAL and the Android ID are read outside the try, so they are still collected
		// when the telephony calls fail.
		String androidId = getAndroidID();
		
		//nullを空文字に置換
		if (simSerial == null){
			simSerial = "";
		}
		if (deviceID == null){
			deviceID = "";
		}
		if (serialId == null){
			serialId = "";
		}

		// 設定値存在確認
		String rtnStr = "";
		
		//サブスクライバーID
		if(rtnStr == ""){
			// The first part is taken as it is and each later part gets a "_" prefix, so the four
			// values A, B, C and D give "A_B_C_D".
			rtnStr = simSerial;
		}else{
			rtnStr += "_" + simSerial;
		}
		
		//デバイスID
		if(rtnStr == ""){
			rtnStr = deviceID;
		}else{
			rtnStr += "_" + deviceID;
		}
		
		//シリアル
		if(rtnStr == ""){
			rtnStr = serialId;
		}else{
			rtnStr += "_" + serialId;
		}
		
		//androidId
		if(rtnStr == ""){
			rtnStr = androidId;
		}else{
			rtnStr += "_" + androidId;
		}
		
		return rtnStr;
	}
	
	/**
	 * 自身のアプリケーションバージョンを取得します。
	 * @return アプリケーションバージョン
	 */
	public static String getAppliVersion() {
		
		Activity activity = CommonPlugin.getCurrentActivity();
		if(activity == null){
			return "";
		}
		
		PackageManager pkgManager = activity.getPackageManager();
		String version = "";
		try {
			// Flag 0 asks for the basic PackageInfo only; its versionName field may itself be
			// null, and that value is returned as it is.
			PackageInfo packageInfo = pkgManager.getPackageInfo(activity.getPackageName(), 0);
			version = packageInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			//何もしない
		}

		return version;
	}
	
	/**
	 * デバイスのAndroid IDを取得します。
	 * @return android ID
	 */
	@SuppressLint("HardwareIds")
	public static String getAndroidID(){
		Activity activity = CommonPlugin.getCurrentActivity();
		
		//Return device's android ID
		String androidId = Settings.Secure.getString(activity.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
		return androidId == null ? "" : androidId;
	}

	/**
	 * キャリア情報を取得します。
	 * @return キャリア情報
	 */
	@SuppressLint("InlinedApi") 
	public static String getNetworkCarrier(){
		Activity activity = CommonPlugin.getCurrentActivity();
		String answer = null;
		try {
			// The activity is not null-checked here, but the NullPointerException that a null
			// activity would cause is thrown inside the try, so the result becomes an empty
			// string.
			TelephonyManager manager = (TelephonyManager)activity.getSystemService(Activity.TELEPHONY_SERVICE);
			answer = manager.getNetworkOperatorName();
		} catch (Exception e) {
			//何もしない
		}
		return answer == null ? "" : answer;
	}

	/**
	 * デバイスの現在日時を取得します。
	 * @return デバイス現在日時
	 */
	@SuppressLint("SimpleDateFormat")
	public static String getCurrentDate(){
		// A new SimpleDateFormat is built on each call, so no formatter instance is shared between
		// threads; the output uses the default time zone and the 24-hour HH field.
		SimpleDateFormat dataFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
		return dataFormat.format(new Date());
	}
	
	/**
	 * デバイスのタイムゾーンを取得します。
	 * @return デバイスのタイムゾーン
	 */
	public static String getTimeZone(){
		TimeZone tz = TimeZone.getDefault();
		// This returns the zone ID string, such as "Asia/Tokyo", not an offset.
		return tz.getID();
	}
	
}
