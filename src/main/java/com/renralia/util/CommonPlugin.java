/*
 * Keeps an activity reference that callers can set and falls back to the Unity player's current
 * activity when none is set.
 */
package com.renralia.util;

import android.app.Activity;

import com.unity3d.player.UnityPlayer;

public class CommonPlugin {
    
    private static Activity saveActivity = null;
    
    /**
     * Returns null when the chosen activity is null or finishing, so callers must check for null.
     */
    public static Activity getCurrentActivity() {
        
        Activity res = saveActivity;
        if (res == null) {
            res = UnityPlayer.currentActivity;
        }
        
        if (CheckUtil.isDeadActivity(res)) {
            return null;
        }
        
        return res;
    }
    
    public static void setSaveActivity(Activity res) {
        saveActivity = res;
    }

}
