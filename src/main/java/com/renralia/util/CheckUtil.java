/*
 * Null-or-empty checks for strings and activities.
 */
package com.renralia.util;

import android.app.Activity;

public class CheckUtil {
    
    public static boolean isEmpty(String src) {
        if (src == null || src.length() == 0) {
            return true;
        }
        
        return false;
    }

    /**
     * A finishing activity counts as dead, the same as null.
     */
    public static boolean isDeadActivity(Activity res) {
        
        if (res == null || res.isFinishing()) {
            return true;
        }
        
        return false;
    }
    
}
