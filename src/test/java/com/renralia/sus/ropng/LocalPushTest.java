/*
 * Drives AlertSender's local notifications under Robolectric. Each test schedules alarms, fires
 * every pending alarm through the shadow alarm manager, and reads what the notification manager
 * then shows. The helpers turn shadow state into plain values that a test can compare. schedule
 * fixes the app's own package, a 60000 ms delay, empty extras and auto-cancel, so a test varies
 * only the tag, target class, title, icon and message.
 */
package com.renralia.sus.ropng;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.os.Looper;
import android.service.notification.StatusBarNotification;

import com.renralia.GameTestBase;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager;

public class LocalPushTest extends GameTestBase {
	/**
	 * JUnit builds a new test instance for each test method, so this sender is shared only by the
	 * calls inside one test.
	 */
	private final AlertSender sender = new AlertSender();

	private ShadowAlarmManager alarms() {
		return shadowOf(game.getSystemService(AlarmManager.class));
	}

	private void fireAll() {
		// Iterates over a copy, so firing an alarm can't disturb the loop if the shadow's list
		// changes.
		for (ShadowAlarmManager.ScheduledAlarm alarm : new ArrayList<>(alarms().getScheduledAlarms())) {
			alarms().fireAlarm(alarm);
		}
		// Runs the work the fired alarms queued on the main looper, so notifications are posted
		// before shown() reads them.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private List<Notification> shown() {
		List<Notification> notifications = new ArrayList<>();
		for (StatusBarNotification shown : game.getSystemService(NotificationManager.class).getActiveNotifications()) {
			notifications.add(shown.getNotification());
		}
		return notifications;
	}

	/** The colour in the middle of a shown notification's large icon, which tells the drawables apart. */
	private static int largeIcon(Notification notification) {
		// Reads pixel (24, 24), so the large icon's bitmap must be at least 25 by 25 or getPixel
		// throws.
		return notification.getLargeIcon().getBitmap().getPixel(24, 24);
	}

	private static String opens(Notification notification) {
		// The shadow keeps the intent the PendingIntent was made from, which gives the class of
		// the activity it opens.
		return shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName();
	}

	private void schedule(int tag, String className, String title, String icon, String message) {
		sender.localPushInJava(game, game.getPackageName(), className, title, icon, "", message, 60000, tag, "", true);
	}

	@Test
	public void scheduledAlarmsShowNotificationsAndCancelRemovesOne() {
		// Tag 1 has an empty class, an empty title and an icon name with no drawable; the
		// assertions show these fall back to the title "ropng", the app_icon colour and the
		// plug-in MainActivity.
		schedule(1, "", "", "no_such_icon", "Your stamina is full.");
		schedule(2, "com.renralia.sus.ropng.ShortcutMessage", "Event", "icon_01", "The event starts now.");
		assertEquals(2, alarms().getScheduledAlarms().size());
		fireAll();

		List<Notification> notifications = shown();
		assertEquals(2, notifications.size());
		// The test doesn't depend on the order of active notifications, so it picks the one titled
		// "ropng" as the first.
		Notification first = notifications.get(0).extras.getString(Notification.EXTRA_TITLE).equals("ropng") ? notifications.get(0) : notifications.get(1);
		Notification second = notifications.get(first == notifications.get(0) ? 1 : 0);
		assertEquals("Your stamina is full.", first.extras.getString(Notification.EXTRA_TEXT));
		assertEquals(0xFFE8A317, largeIcon(first)); // app_icon
		assertEquals("com.renralia.plugin.MainActivity", opens(first));
		assertEquals("Event", second.extras.getString(Notification.EXTRA_TITLE));
		assertEquals(0xFFD32F2F, largeIcon(second)); // icon_01
		assertEquals("com.renralia.sus.ropng.ShortcutMessage", opens(second));

		schedule(1, "", "", "", "Again tomorrow.");
		schedule(2, "", "", "", "Again tomorrow.");
		// After cancelling tag 1, one alarm remains and its PendingIntent's request code is 2, the
		// tag it was scheduled with. Tag 1's shown notification is removed too, while tag 2's
		// stays.
		sender.localPushCancelInJava(game, 1);
		assertEquals(1, alarms().getScheduledAlarms().size());
		assertEquals(2, shadowOf(alarms().getScheduledAlarms().get(0).operation).getRequestCode());
		assertEquals(1, shown().size());
		assertEquals("Event", shown().get(0).extras.getString(Notification.EXTRA_TITLE));
	}

	@Test
	public void noPackageSchedulesNothingAndNoMessageShowsNothing() {
		// An empty package name schedules no alarm at all.
		sender.localPushInJava(game, "", "", "", "", "", "Hello", 1000, 1, "", true);
		assertTrue(alarms().getScheduledAlarms().isEmpty());
		// This alarm is scheduled but has an empty message, so firing it shows nothing.
		schedule(1, "", "", "", "");
		fireAll();
		assertTrue(shown().isEmpty());
	}

	@Test
	public void triggerTimeIgnoresTheZoneAndAutoCancelIsKept() {
		long now = System.currentTimeMillis();
		// Both zones, a real one and an unknown one, give an RTC alarm at now + 3600000 ms, within
		// 5000 ms. So the zone argument doesn't shift the trigger. The last argument decides
		// FLAG_AUTO_CANCEL.
		sender.localPushInJava(game, game.getPackageName(), "", "", "", "", "Tokyo", 3600000, 1, "Asia/Tokyo", true);
		sender.localPushInJava(game, game.getPackageName(), "", "", "", "", "Unknown", 3600000, 2, "Nowhere/City", false);
		for (ShadowAlarmManager.ScheduledAlarm alarm : alarms().getScheduledAlarms()) {
			assertEquals(AlarmManager.RTC, alarm.type);
			assertEquals(now + 3600000, alarm.triggerAtTime, 5000);
		}
		fireAll();
		for (Notification notification : shown()) {
			boolean autoCancel = (notification.flags & Notification.FLAG_AUTO_CANCEL) != 0;
			// "Tokyo" was scheduled with true and must carry the auto-cancel flag; "Unknown" was
			// scheduled with false and must not.
			assertEquals(notification.extras.getString(Notification.EXTRA_TEXT).equals("Tokyo"), autoCancel);
		}
		assertEquals(2, shown().size());
	}
}
