/*
 * Activity opened from a shortcut that records a message KPI event, opens a fixed web page in a
 * browser when one can handle it, and then closes itself.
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

public class ShortcutMessage extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // set URL
        String url = "https://twitter.com/example_account";

        // KPI送信
        Utility.updateKpiData(this, "Quick_Message");

        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

        PackageManager packageManager = getPackageManager();
        // Without a matching handler the launch is skipped rather than risking a crash.
        List<ResolveInfo> list =
            packageManager.queryIntentActivities(intent, 0);

        if(list != null && list.size() > 0) { // 取得できた場合はブラウザ起動
            // Any launch failure is ignored; the shortcut simply does nothing visible.
            try {
                startActivity(intent);
            } catch (ActivityNotFoundException e) {
            }
        }

        // Reached on every path, so the activity never stays open.
        finish();
    }
}
