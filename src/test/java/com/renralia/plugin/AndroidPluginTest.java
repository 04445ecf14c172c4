/*
 * Checks that AndroidPlugin's static getters answer from the game activity. The tests use values
 * set on Robolectric's telephony and settings shadows, the device time zone for the date, and
 * empty strings once the activity is finished or UnityPlayer.currentActivity is null.
 */
package com.renralia.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.renralia.GameTestBase;
import com.unity3d.player.UnityPlayer;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import org.junit.Test;

public class AndroidPluginTest extends GameTestBase {

	@Test
	public void answersFromTheCurrentGameActivity() throws Exception {
		// Robolectric's telephony shadow checks this permission before giving out the subscriber
		// and device ids.
		shadowOf(game.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
		Settings.Secure.putString(game.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4");
		TelephonyManager telephony = game.getSystemService(TelephonyManager.class);
		shadowOf(telephony).setSubscriberId("440101234567890");
		shadowOf(telephony).setDeviceId("356938035643809");
		shadowOf(telephony).setNetworkOperatorName("Renralia Mobile");

		// The key joins subscriber id, device id, a third part ("unknown" here) and ANDROID_ID
		// with underscores.
		assertEquals("440101234567890_356938035643809_unknown_a1b2c3d4", AndroidPlugin.getTerminalKey());
		assertEquals("1.0.0", AndroidPlugin.getAppliVersion());
		assertEquals("a1b2c3d4", AndroidPlugin.getAndroidID());
		assertEquals("Renralia Mobile", AndroidPlugin.getNetworkCarrier());
	}

	@Test
	public void dateAndTimeZoneFollowTheDeviceZone() throws Exception {
		TimeZone deviceZone = TimeZone.getDefault();
		// Changes the JVM default zone for this test only; the finally block puts the old one
		// back, so other tests are not affected.
		TimeZone.setDefault(TimeZone.getTimeZone("Asia/Tokyo"));
		try {
			assertEquals("Asia/Tokyo", AndroidPlugin.getTimeZone());
			SimpleDateFormat format = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
			format.setTimeZone(TimeZone.getTimeZone("Asia/Tokyo"));
			long shown = format.parse(AndroidPlugin.getCurrentDate()).getTime();
			// Five seconds of slack covers the format's one-second steps and the time taken
			// between the call and this check.
			assertTrue(Math.abs(new Date().getTime() - shown) < 5000);
		} finally {
			TimeZone.setDefault(deviceZone);
		}
	}

	@Test
	public void withoutAGameActivityTheAnswersAreEmpty() {
		// Finishing the activity empties key and version. The carrier is checked only after
		// currentActivity is also cleared.
		game.finish();
		assertEquals("", AndroidPlugin.getTerminalKey());
		assertEquals("", AndroidPlugin.getAppliVersion());
		UnityPlayer.currentActivity = null;
		assertEquals("", AndroidPlugin.getNetworkCarrier());
	}
}
