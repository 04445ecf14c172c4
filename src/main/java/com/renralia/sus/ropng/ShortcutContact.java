/*
 * Activity opened from a shortcut that records a contact KPI event, opens the inquiry URL in a
 * browser with the stored id appended, and then closes itself.
 */
package com.renralia.sus.ropng;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;

import com.renralia.sus.ropng.shortcut.Utility;

import java.util.List;

public class ShortcutContact extends Activity {
    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String dlapId = Utility.loadPrefs(this, "dlap_uid");
        // A missing id becomes empty, so the URL ends in "ns=" rather than "ns=null".
        if (dlapId == null) {
            dlapId = "";
        }

        // KPI送信
        Utility.updateKpiData(this, "Quick_Contact");

        // URL
        String url = "https://help.example/inquire.php?pfid=9&ns=" + dlapId;
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

        PackageManager packageManager = getPackageManager();
        // Queries for any activity able to handle the view intent; if none is found, no launch is
        // attempted.
        List<ResolveInfo> list =
            packageManager.queryIntentActivities(intent, 0);

        if(list != null && list.size() > 0) { // 取得できた場合はブラウザ起動
            // startActivity can still throw here; the exception is swallowed and the activity
            // finishes either way.
            try {
                startActivity(intent);
            } catch (ActivityNotFoundException e) {

            }
        }

        // finish runs on every path, so this activity leaves no screen of its own open.
        finish();
    }
}
