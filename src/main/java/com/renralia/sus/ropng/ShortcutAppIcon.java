/*
 * Publishes the app's dynamic launcher shortcuts for a chosen icon number and saves that number to
 * preferences. Icon ids 1 to 7 get one "app_icon" shortcut; any other id gets a sound play and
 * pause pair.
 */
package com.renralia.sus.ropng;

import android.app.Activity;
import android.content.pm.ShortcutManager;
import android.os.Build;

import com.renralia.sus.ropng.shortcut.Utility;

import java.util.Arrays;
import java.util.Locale;

public class ShortcutAppIcon {
    public void createAppIcon(Activity activity, int iconId){

        // ShortcutManager exists from API 25 (N_MR1); on older devices nothing is saved or
        // created.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1){
            // Ids outside 1..7 collapse to 8, e.g. 0 or 9 both become 8 and select the sound
            // shortcut pair.
            int tmpIconId = (iconId < 1 || 7 < iconId) ? 8 : iconId ;

            // アイコン番号を保存
            Utility.savePrefs(activity, "Custom_Icon_ID", tmpIconId);

            ShortcutManager shortcutManager = activity.getSystemService(ShortcutManager.class);
            if(tmpIconId == 8){
                Utility.createShortcut(activity, "shortcut_soundplay_name"   , "play"  , "com.renralia.sus.ropng.ShortcutSoundPlay"  , "soundplay"  );
                Utility.createShortcut(activity, "shortcut_soundpause_name"  , "pause" , "com.renralia.sus.ropng.ShortcutSoundPause" , "soundpause" );
                // Each branch removes the other branch's ids, so only one set of shortcuts remains
                // after a switch.
                shortcutManager.removeDynamicShortcuts(Arrays.asList("app_icon"));
            }
            else{
                shortcutManager.removeDynamicShortcuts(Arrays.asList("soundplay", "soundpause"));

                // Zero pads the id in ASCII digits whatever the device's locale, so 3 becomes
                // "icon_03", matching the drawable names.
                String iconName = "icon_" + String.format(Locale.US, "%02d", tmpIconId);
                Utility.createShortcut(activity, "app_name" , iconName , "com.renralia.plugin.MainActivity" , "app_icon" );
            }
        }
    }
}
