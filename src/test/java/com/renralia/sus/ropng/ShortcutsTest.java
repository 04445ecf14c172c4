/*
 * Checks the shortcut classes against three things: the game's preferences file, ShortcutManager's
 * dynamic list and the activities the shortcuts start. dynamicShortcuts flattens each shortcut
 * into "id:label:icon resource:class", so a whole list can be compared in one assertEquals. launch
 * runs an activity through setup, so its onCreate, onStart and onResume have all run before the
 * assertions. The preferences file holds the volumes, usage counters, icon id and uid that the
 * tests read.
 */
package com.renralia.sus.ropng;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.XmlResourceParser;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;

import com.renralia.GameTestBase;
import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.junit.Test;
import org.xmlpull.v1.XmlPullParser;
import org.robolectric.Robolectric;

public class ShortcutsTest extends GameTestBase {

	private SharedPreferences gamePrefs() {
		// Mode 0 is MODE_PRIVATE.
		return game.getSharedPreferences("com.renralia.sus.ropng.v2.playerprefs", 0);
	}

	private List<String> dynamicShortcuts() {
		List<String> ids = new ArrayList<>();
		for (ShortcutInfo shortcut : game.getSystemService(ShortcutManager.class).getDynamicShortcuts()) {
			// ComponentName shortens a class name that starts with the package name to a leading
			// dot. That is why the expected strings mix ".ShortcutSoundPlay" with a full class
			// name.
			ids.add(shortcut.getId() + ":" + shortcut.getShortLabel() + ":" + shortcut.getIcon().getResId() + ":"
					+ shortcut.getIntent().getComponent().getShortClassName());
		}
		return ids;
	}

	@Test
	public void appIconOneToSevenReplacesTheSoundShortcuts() {
		ShortcutAppIcon shortcutAppIcon = new ShortcutAppIcon();
		// Ids 0 and 8 lie outside 1 to 7. Each stores 8 as Custom_Icon_ID and leaves only the
		// sound-on and sound-off shortcuts.
		for (int outside : new int[] { 0, 8 }) {
			shortcutAppIcon.createAppIcon(game, outside);
			assertEquals(8, gamePrefs().getInt("Custom_Icon_ID", 0));
			assertEquals(Arrays.asList("soundplay:Sound on:" + R.drawable.play + ":.ShortcutSoundPlay",
					"soundpause:Sound off:" + R.drawable.pause + ":.ShortcutSoundPause"), dynamicShortcuts());
		}
		// An id from 1 to 7 replaces them with one app_icon shortcut using that id's drawable, and
		// stores the id.
		shortcutAppIcon.createAppIcon(game, 1);
		assertEquals(Arrays.asList("app_icon:ropng:" + R.drawable.icon_01 + ":com.renralia.plugin.MainActivity"), dynamicShortcuts());
		shortcutAppIcon.createAppIcon(game, 7);
		assertEquals(7, gamePrefs().getInt("Custom_Icon_ID", 0));
		assertEquals(Arrays.asList("app_icon:ropng:" + R.drawable.icon_07 + ":com.renralia.plugin.MainActivity"), dynamicShortcuts());

		Locale deviceLocale = Locale.getDefault();
		// Under an Arabic default locale, id 3 must still pick icon_03. The finally restores the
		// device locale so later tests see the usual one.
		Locale.setDefault(new Locale("ar"));
		try {
			shortcutAppIcon.createAppIcon(game, 3);
		} finally {
			Locale.setDefault(deviceLocale);
		}
		assertEquals(Arrays.asList("app_icon:ropng:" + R.drawable.icon_03 + ":com.renralia.plugin.MainActivity"), dynamicShortcuts());
	}

	private Activity launch(Class<? extends Activity> shortcut) {
		return Robolectric.buildActivity(shortcut).setup().get();
	}

	@Test
	public void soundShortcutsSetVolumesCountAndOpenTheGame() {
		Activity play = launch(ShortcutSoundPlay.class);
		// Launching the play shortcut sets all four volume keys to 1.0.
		for (String volume : new String[] { "bgm_volume", "se_volume", "bgm_master_volume", "se_master_volume" }) {
			assertEquals(1f, gamePrefs().getFloat(volume, -1), 0f);
		}
		assertEquals("com.renralia.plugin.MainActivity", shadowOf(play).getNextStartedActivity().getComponent().getClassName());
		// Exactly one message reaches UnityPlayer.sentMessages.
		assertEquals(Arrays.asList("ApplicationPauseController.SetSound(1.0)"), UnityPlayer.sentMessages);
		assertTrue(play.isFinishing());

		// Once the game activity is finishing, the two pause launches set the volume to 0 and
		// count twice, but add no message. Quick_Play still holds 1, from the launch above.
		game.finish();
		launch(ShortcutSoundPause.class);
		launch(ShortcutSoundPause.class);
		assertEquals(0f, gamePrefs().getFloat("se_master_volume", -1), 0f);
		assertEquals(1, gamePrefs().getInt("Quick_Play", 0));
		assertEquals(2, gamePrefs().getInt("Quick_Pause", 0));
		assertEquals(1, UnityPlayer.sentMessages.size());
	}

	@Test
	public void linkShortcutsOpenTheirPageWhenABrowserIsThere() throws Exception {
		List<String> staticTargets = new ArrayList<>();
		// Walks the static shortcuts XML and collects every targetClass attribute, which must name
		// the contact shortcut and then the message shortcut.
		XmlResourceParser shortcuts = game.getResources().getXml(R.xml.shortcuts);
		while (shortcuts.next() != XmlPullParser.END_DOCUMENT) {
			String target = shortcuts.getAttributeValue("http://schemas.android.com/apk/res/android", "targetClass");
			if (target != null) {
				staticTargets.add(target);
			}
		}
		assertEquals(Arrays.asList(ShortcutContact.class.getName(), ShortcutMessage.class.getName()), staticTargets);

		Activity noBrowser = launch(ShortcutContact.class);
		// With no activity that handles an https VIEW intent, the contact shortcut starts nothing
		// but still finishes.
		assertNull(shadowOf(noBrowser).getNextStartedActivity());
		assertTrue(noBrowser.isFinishing());

		ComponentName browser = new ComponentName("com.example.browser", "com.example.browser.Browser");
		IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
		filter.addDataScheme("https");
		// Registers an activity with an https VIEW filter, so intent resolution finds a handler
		// for the links.
		shadowOf(game.getPackageManager()).addActivityIfNotPresent(browser);
		shadowOf(game.getPackageManager()).addIntentFilterForActivity(browser, filter);

		// With no dlap_uid stored, the ns parameter is empty. Once "u-1029" is committed, it is
		// appended. commit writes synchronously, so the next launch reads the new value.
		assertEquals("https://help.example/inquire.php?pfid=9&ns=", shadowOf(launch(ShortcutContact.class)).getNextStartedActivity().getDataString());
		gamePrefs().edit().putString("dlap_uid", "u-1029").commit();
		assertEquals("https://help.example/inquire.php?pfid=9&ns=u-1029", shadowOf(launch(ShortcutContact.class)).getNextStartedActivity().getDataString());
		// Quick_Contact is 3, so the launch with no handler counted too.
		assertEquals(3, gamePrefs().getInt("Quick_Contact", 0));

		Activity message = launch(ShortcutMessage.class);
		// The message shortcut opens its page, finishes, and counts one use.
		assertEquals("https://twitter.com/example_account", shadowOf(message).getNextStartedActivity().getDataString());
		assertTrue(message.isFinishing());
		assertEquals(1, gamePrefs().getInt("Quick_Message", 0));
	}
}
