/*
 * Stores integer and float counters in one private preferences file and creates or updates a
 * launcher shortcut to a named activity. updateKpiData is the only method that combines other
 * members: it reads a counter with loadPrefsInteger and writes it back with savePrefs. The
 * shortcut methods run only on API 25 (N_MR1) and later. On older devices they do nothing or
 * report false.
 */
package com.renralia.sus.ropng.shortcut;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.graphics.drawable.Icon;
import android.os.Build;

import java.util.Arrays;

public class Utility {
	/**
	 * Every preference method in this class reads and writes this one file.
	 */
	private static final String PREFS_NAME = "com.renralia.sus.ropng.v2.playerprefs";

	private Utility() {}

	/**
	 * A missing key reads as 0, so the first call stores 1 and each later call adds one to the
	 * stored value.
	 */
	public static void updateKpiData(Context context, String key) {

		int count = loadPrefsInteger(context, key);
		savePrefs(context, key, ++count);
	}

	public static void savePrefs(Context context, String key, int value) {
		SharedPreferences.Editor editer = context.getSharedPreferences(
				PREFS_NAME, Context.MODE_PRIVATE).edit();

		editer.putInt(key, value);
		// commit writes synchronously, so the incremented value is on disk before updateKpiData
		// returns.
		editer.commit();
	}

	public static void savePrefsFloat(Context context, String key, float value) {
		SharedPreferences.Editor editer = context.getSharedPreferences(
				PREFS_NAME, Context.MODE_PRIVATE).edit();

		editer.putFloat(key, value);
		editer.commit();
	}

	public static String loadPrefs(Context context, String key) {
		SharedPreferences pref = context.getSharedPreferences(PREFS_NAME,
				Context.MODE_PRIVATE);
		return pref.getString(key, null);
	}

	public static int loadPrefsInteger(Context context, String key) {
		SharedPreferences pref = context.getSharedPreferences(PREFS_NAME,
				Context.MODE_PRIVATE);
		return pref.getInt(key, 0);
	}

	public static void createShortcut(Activity activity, String labelName, String iconName, String className, String shortcutName) {

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
			ShortcutManager shortcutManager = activity.getSystemService(ShortcutManager.class);

			// If labelName names no string resource, getIdentifier returns 0 and getString throws
			// here, outside the try block below.
			String name = activity.getResources().getString(activity.getResources().getIdentifier(labelName, "string", activity.getPackageName()));
			int iconId = activity.getResources().getIdentifier(iconName, "drawable", activity.getPackageName());

			Intent i = new Intent(Intent.ACTION_MAIN);
			i.setAction(Intent.CATEGORY_LAUNCHER);
			i.setClassName(activity, className);
			i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

			ShortcutInfo shortcut = new ShortcutInfo.Builder(activity, shortcutName)
					.setShortLabel(name)
					.setLongLabel(name)
					.setIcon(Icon.createWithResource(activity, iconId))
					.setIntent(i)
					.build();

			try {
				// An existing dynamic shortcut with the same id is updated, and any other id is
				// added. For example, with ids ["a"] and shortcutName "b", the loop finds no match
				// and addDynamicShortcuts runs.
				if (shortcutManager.getDynamicShortcuts().size() != 0) {
					boolean isExist = false;
					for (ShortcutInfo shortcutInfo : shortcutManager.getDynamicShortcuts()) {
						if (shortcutName.equals(shortcutInfo.getId())) {
							shortcutManager.updateShortcuts(Arrays.asList(shortcut));
							isExist = true;
						}
					}
					if (!isExist) {
						shortcutManager.addDynamicShortcuts(Arrays.asList(shortcut));
					}
				} else {
					shortcutManager.addDynamicShortcuts(Arrays.asList(shortcut));
				}
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Returns true only on API 25 or later when at least one dynamic shortcut is registered.
	 */
	public static boolean isExistDynamicShortcuts(Activity activity) {
		boolean ret = false;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
			ShortcutManager shortcutManager = activity.getSystemService(ShortcutManager.class);
			if (shortcutManager.getDynamicShortcuts().size() != 0) {
				ret = true;
			}
		}
		return ret;
	}
}
