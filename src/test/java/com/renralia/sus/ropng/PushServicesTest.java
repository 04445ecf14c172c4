/*
 * Starts GCMIntentService and GCMNotificationService with hand-built intents under Robolectric,
 * then checks the notification or toast each one produces. push puts a title, a message and tag 7
 * in the intent, then waits until the service stops itself before the notification manager is
 * read.
 */
package com.renralia.sus.ropng;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;

import com.renralia.GameTestBase;
import com.renralia.start.Host;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class PushServicesTest extends GameTestBase {

	private NotificationManager notifications() {
		return game.getSystemService(NotificationManager.class);
	}

	private void push(String title, String message) throws InterruptedException {
		Intent intent = new Intent(game, GCMIntentService.class).putExtra(ParamConstant.KEY_TITLE, title)
				.putExtra(ParamConstant.KEY_MESSAGE, message).putExtra(ParamConstant.KEY_TAG, 7);
		GCMIntentService service = Robolectric.buildService(GCMIntentService.class, intent).create().startCommand(0, 1).get();
		// Host.waitFor polls until the shadow reports that the service called stopSelf; the tests
		// take this as the end of its work.
		Host.waitFor(() -> shadowOf(service).isStoppedBySelf());
	}

	@Test
	public void pushMessageIsShownAndOpensTheGame() throws Exception {
		push("", "A gift has arrived.");
		Notification shown = notifications().getActiveNotifications()[0].getNotification();
		// The notification id is the KEY_TAG extra. An empty title falls back to "ropng".
		assertEquals(7, notifications().getActiveNotifications()[0].getId());
		assertEquals("ropng", shown.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("A gift has arrived.", shown.extras.getString(Notification.EXTRA_TEXT));
		assertEquals("com.renralia.plugin.MainActivity", shadowOf(shown.contentIntent).getSavedIntent().getComponent().getClassName());
	}

	@Test
	public void emptyPushMessageShowsNothing() throws Exception {
		// An empty message shows nothing, even when a title is given.
		push("News", "");
		assertEquals(0, notifications().getActiveNotifications().length);
	}

	@Test
	public void notificationServiceToastsItsMessage() {
		Intent intent = new Intent(game, GCMNotificationService.class).putExtra(ParamConstant.KEY_MESSAGE, "Maintenance at 3:00");
		// The test doesn't wait here: the toast is read right after startCommand returns.
		Robolectric.buildService(GCMNotificationService.class, intent).create().startCommand(0, 1);
		assertEquals("Maintenance at 3:00", ShadowToast.getTextOfLatestToast());
	}
}
