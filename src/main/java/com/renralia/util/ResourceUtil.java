/*
 * Looks up resource ids by name in the app's own package and stores strings in a preferences file
 * named after that package. getAppNameString depends on getAppNameId finding a string resource
 * called app_name.
 */
package com.renralia.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;

public class ResourceUtil {
    private static final String KEY_DRAWABLE = "drawable";
    private static final String KEY_COLOR = "color";
    private static final String KEY_APP_NAME = "app_name";
    private static final String KEY_STRING = "string";
    
    public static int getAppNameId(Context activity) {
        Resources res = activity.getResources();
        // getIdentifier returns 0 when the package has no string named app_name.
        int resId = res.getIdentifier(KEY_APP_NAME, KEY_STRING,
                activity.getPackageName());
        return resId;
    }

    public static String getAppNameString(Context activity) {
        Resources res = activity.getResources();
        // With an id of 0, getString throws Resources.NotFoundException.
        return res.getString(getAppNameId(activity));
    }

    /**
     * The id is boxed, and it is 0 when no drawable has the given name.
     */
    public static Integer getSmallIconID(Context activity, String iconID) {
        Resources res = activity.getResources();
        int resId = res.getIdentifier(iconID, KEY_DRAWABLE,
                activity.getPackageName());
        return resId;
    }

    public static Integer getColorID(Context activity, String colorNamr) {
        Resources res = activity.getResources();
        int resId = res.getIdentifier(colorNamr, KEY_COLOR,
                activity.getPackageName());
        return resId;
    }

    public static void savePrefs(Context context, String key, String value) {
        SharedPreferences.Editor editer = context.getSharedPreferences(
                context.getPackageName() + ".v2.playerprefs", Context.MODE_PRIVATE).edit();

        editer.putString(key, value);
        editer.commit();
    }

    public static String loadPrefs(Context context, String key) {
        SharedPreferences pref = context.getSharedPreferences(
                context.getPackageName() + ".v2.playerprefs", Context.MODE_PRIVATE);
        // Returns null when the key was never saved.
        return pref.getString(key, null);
    }
    
}
