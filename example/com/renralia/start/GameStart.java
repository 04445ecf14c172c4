/*
 * Runs the game's Java side from start to end under Robolectric, with no engine: it starts
 * MainActivity, opens a LocalServer, then calls eight groups of plugin entry points in a fixed
 * order and prints what each gives back. Answers that come later are awaited with Host.waitFor,
 * which idles the main looper, or by idling the looper directly. Every step shares the one game
 * activity, the application and the server, and the try block closes the server after the last
 * step. ANDROID_ID is set before the activity starts, and the store is installed before the
 * purchase plugin is first called.
 */
package com.renralia.start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.pm.PackageInfo;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.os.Looper;
import android.provider.Settings;
import android.service.notification.StatusBarNotification;

import com.android.vending.billing.InAppBillingService;
import com.renralia.VHttpPlugin;
import com.renralia.plugin.AndroidPlugin;
import com.renralia.plugin.MainActivity;
import com.renralia.plugin.MemoryPlugin;
import com.renralia.purchase.unity.PurchasePlugin;
import com.renralia.sus.ropng.AlertSender;
import com.renralia.sus.ropng.ShortcutAppIcon;
import com.renralia.vg.integrity.CheckResult;
import com.renralia.vg.integrity.IntegrityGuard;
import com.renralia.vg.integrity.SecurePrefs;
import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLog;

/**
 * Starts the app under Robolectric: launches MainActivity, then does the game scripts' part, calling
 * each job that the scripts start once and printing what comes back. Run it as the README says.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowDeviceMemory.class)
public class GameStart {

	@Test
	public void start() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// Sets a fixed ANDROID_ID before any plugin reads it, so deviceInfo prints a known value.
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "3f2a9c1d5e7b8a40");
		// setup() runs the activity through create, start and resume. AndroidPluginTest shows that
		// the plugins then answer from it through UnityPlayer.currentActivity.
		Activity game = Robolectric.buildActivity(MainActivity.class).setup().get();
		System.out.println("== started " + UnityPlayer.currentActivity.getClass().getName());
		// try-with-resources stops the server even when a step throws.
		try (LocalServer server = new LocalServer()) {
			http(server);
			deviceInfo();
			memory();
			localPush(game);
			purchase(app, game);
			securePrefs(game);
			integrity(game, server);
			appIcon(game);
		}
	}

	/**
	 * Starts all three requests before waiting on any of them, so they run side by side. State 0
	 * means a request has no answer yet. If a request never leaves 0, waitFor gives up after 1000
	 * passes and the line prints state 0.
	 */
	private void http(LocalServer server) throws InterruptedException {
		System.out.println("== 1 HTTP");
		VHttpPlugin get = new VHttpPlugin();
		// Empty params make this a GET; the JSON object becomes the X-Game request header, which
		// /echo sends back.
		get.vhttpRequest(server.url("/echo"), 5, "{\"X-Game\":\"ropng\"}", "");
		VHttpPlugin post = new VHttpPlugin();
		// Non-empty params make this a POST; /echo returns them as the body, form-encoded as
		// user=alice.
		post.vhttpRequest(server.url("/echo"), 5, "", "{\"user\":\"alice\"}");
		VHttpPlugin missing = new VHttpPlugin();
		// No file is put at /missing, so LocalServer answers 404 with the body "not found".
		missing.vhttpRequest(server.url("/missing"), 5, "", "");
		for (VHttpPlugin request : new VHttpPlugin[] { get, post, missing }) {
			Host.waitFor(() -> request.vhttpGetState() != 0);
			System.out.println("state " + request.vhttpGetState() + ", progress " + request.vhttpGetProgress()
					+ ", response " + new String(request.vhttpGetResponse()));
		}
	}

	private void deviceInfo() {
		System.out.println("== 2 device info");
		System.out.println("terminal key " + AndroidPlugin.getTerminalKey());
		System.out.println("app version " + AndroidPlugin.getAppliVersion());
		System.out.println("android id " + AndroidPlugin.getAndroidID());
		// The quotes make an empty carrier name visible in the output.
		System.out.println("carrier '" + AndroidPlugin.getNetworkCarrier() + "'");
		System.out.println("date " + AndroidPlugin.getCurrentDate() + ", time zone " + AndroidPlugin.getTimeZone());
		AndroidPlugin.outputActivityClassName();
	}

	private void memory() {
		System.out.println("== 3 memory");
		MemoryPlugin plugin = new MemoryPlugin();
		// MemoryPluginTest shows that threshold is MemTotal in MB times 0.5, minus 100. For
		// example, 8192 MB gives 4096 - 100 = 3996 MB, and isMemoryOver is totalUse > threshold.
		MemoryPlugin.MemoryData data = plugin.getMemoryInfo(100, 0.5f, 0.8f);
		System.out.println("use " + data.totalUse + " MB, threshold " + data.threshold + " MB, over " + data.isMemoryOver
				+ "; vm " + data.vmMemoryKeep + " of " + data.vmMemoryTotal + " MB, over " + data.isVmOver);
		MemoryPlugin.MemoryTotals totals = plugin.getMemoryTotals();
		System.out.println("total " + totals.memTotal + " MB, free " + totals.memFree + ", cached " + totals.memCache
				+ ", swap cached " + totals.memSwapCache + ", active " + totals.activeTotal + ", inactive " + totals.inActiveTotal);
		// With three answers left, ShadowDeviceMemory answers three times and then returns an
		// empty array, which ends outputMemoryinfo. Without this limit the loop would keep going
		// until the heap runs out.
		ShadowDeviceMemory.answersLeft = 3;
		plugin.outputMemoryinfo(1);
		// Resets the static count so later getProcessMemoryInfo calls in this run are answered
		// again.
		ShadowDeviceMemory.answersLeft = Integer.MAX_VALUE;
		// outputMemoryinfo writes its header and data rows to the log under the tag MemoryInfo;
		// ShadowLog keeps them to be read back here.
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("MemoryInfo")) {
			System.out.println(item.msg);
		}
	}

	private void localPush(Activity game) {
		System.out.println("== 4 local push");
		AlertSender sender = new AlertSender();
		// Schedules two pushes, 60000 and 120000 ms ahead, under tags 1 and 2. The second one
		// names an icon that does not exist.
		sender.localPushInJava(game, game.getPackageName(), "", "", "push_icon", "", "Your stamina is full.", 60000, 1, "Asia/Tokyo", true);
		sender.localPushInJava(game, game.getPackageName(), "", "Event", "no_such_icon", "Event!", "The event starts now.", 120000, 2, "", false);
		ShadowAlarmManager alarms = shadowOf(game.getSystemService(AlarmManager.class));
		System.out.println("alarms scheduled " + alarms.getScheduledAlarms().size());
		// Loops over a copy, so any change to the scheduled list while alarms fire cannot disturb
		// the loop.
		for (ShadowAlarmManager.ScheduledAlarm alarm : new ArrayList<>(alarms.getScheduledAlarms())) {
			alarms.fireAlarm(alarm);
		}
		// Firing only sends the alarms' intents. Idling the main looper delivers them, so the
		// notifications exist before they are printed.
		shadowOf(Looper.getMainLooper()).idle();
		NotificationManager notifications = game.getSystemService(NotificationManager.class);
		printNotifications(notifications);
		// Cancels tag 1, then prints the alarm count and the notifications again to show what the
		// cancel removed.
		sender.localPushCancelInJava(game, 1);
		System.out.println("after cancelling tag 1: alarms " + alarms.getScheduledAlarms().size());
		printNotifications(notifications);
	}

	private void printNotifications(NotificationManager notifications) {
		for (StatusBarNotification shown : notifications.getActiveNotifications()) {
			Notification n = shown.getNotification();
			// The saved intent behind contentIntent names the activity that a tap on the
			// notification starts.
			System.out.println("notification " + shown.getId() + ": " + n.extras.getString(Notification.EXTRA_TITLE) + " / "
					+ n.extras.getString(Notification.EXTRA_TEXT) + ", opens " + shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
		}
	}

	private void purchase(Application app, Activity game) throws Exception {
		System.out.println("== 5 purchase");
		// Binds the store's billing service to the Play Store bind intent. It must come before
		// initPurchase, which binds it.
		InAppBillingService store = Host.installStore(app);
		store.addProduct("gem_100", "120 JPY", "100 gems", "A pouch of 100 gems");
		PurchasePlugin plugin = new PurchasePlugin();
		plugin.initPurchase();
		// gem_999 is not in the store; PurchasePluginTest shows that unknown ids are left out of
		// the products answer.
		plugin.getProducts("[\"gem_100\",\"gem_999\"]");
		// Each plugin call answers with a message to the game, so each is followed by a wait for
		// the next one.
		waitForMessage();
		plugin.checkPurchased("[\"gem_100\"]");
		waitForMessage();
		plugin.startPurchase("gem_100", "order-0001");
		// startPurchase asks the game activity to start PurchaseActivity. Host builds that
		// activity, shows the store's buy screen and returns its result to it.
		Host.runBuyFlow(Host.startedPurchaseActivity(game));
		waitForMessage();
		plugin.finishPurchase("gem_100", true);
		// finishPurchase sends no message, so a looper idle runs whatever it posted instead of
		// waiting for a message.
		shadowOf(Looper.getMainLooper()).idle();
		System.out.println("finishPurchase sent nothing back: gem_100 is not owned, so there was nothing to consume");
		// Ends with a product list that is not a JSON array, the error path. Nothing waits for its
		// answer.
		plugin.getProducts("not a list");
	}

	/**
	 * Waits until at least one more message has been sent than at entry, up to waitFor's limit.
	 */
	private void waitForMessage() throws InterruptedException {
		int sent = UnityPlayer.sentMessages.size();
		Host.waitFor(() -> UnityPlayer.sentMessages.size() > sent);
	}

	private void securePrefs(Activity game) {
		System.out.println("== 6 secure prefs");
		System.out.println("save " + SecurePrefs.save(game, "user_token", "tok-7781"));
		System.out.println("load '" + SecurePrefs.load(game, "user_token") + "'");
		// Loads once more after remove to show what is left for the key.
		System.out.println("remove " + SecurePrefs.remove(game, "user_token") + ", load '" + SecurePrefs.load(game, "user_token") + "'");
	}

	private void integrity(Activity game, LocalServer server) throws Exception {
		System.out.println("== 7 integrity");
		PackageInfo playStore = new PackageInfo();
		playStore.packageName = "com.android.vending";
		// Installs a package named com.android.vending, which the purchase step also binds to.
		shadowOf(game.getPackageManager()).installPackage(playStore);
		// CheckTask fetches tamperUrl + "z", "y" and "k", so the three lists are put under /lists/
		// with those exact names.
		server.putGzipLines("/lists/z", "no-such-root-tool");
		server.putGzipLines("/lists/y", "/no/such/marker");
		server.putGzipLines("/lists/k", "com.example.no.such.app");
		IntegrityGuard guard = new IntegrityGuard();
		guard.run(game, server.url("/lists/"), "");
		CheckResult first = guard.consumeResult();
		// Polls until consumeResult gives something other than what it gave just after run.
		// CheckTask stores its result in onPostExecute, which runs on the main looper that waitFor
		// idles.
		Host.waitFor(() -> guard.consumeResult() != first);
		CheckResult result = guard.consumeResult();
		System.out.println("code " + result.code + ", detail '" + result.detail + "', caution " + result.caution + ", time " + result.time);
	}

	private void appIcon(Activity game) {
		System.out.println("== 8 app icon");
		ShortcutManager shortcuts = game.getSystemService(ShortcutManager.class);
		// Sets icon 3 and then icon 0, printing each dynamic shortcut's id and label after each
		// call to show how a switch changes them.
		for (int iconId : new int[] { 3, 0 }) {
			new ShortcutAppIcon().createAppIcon(game, iconId);
			StringBuilder ids = new StringBuilder();
			for (ShortcutInfo shortcut : shortcuts.getDynamicShortcuts()) {
				ids.append(' ').append(shortcut.getId()).append('(').append(shortcut.getShortLabel()).append(')');
			}
			System.out.println("icon " + iconId + ": shortcuts" + ids);
		}
	}
}
