/*
 * Base shortcut activity that writes one subclass-supplied volume to four preference keys, logs a
 * KPI event, starts the main activity and tells Unity the new sound value. Subclasses change only
 * getValue and getPrefsKey.
 */
package com.renralia.sus.ropng;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.unity3d.player.UnityPlayer;
import com.renralia.sus.ropng.shortcut.Utility;

public class ShortcutSound extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getValue is read once here for the stored levels and again for the Unity message; the
        // base class returns 0.
        float tmpVolume = getValue();

        //save
        Utility.savePrefsFloat(this, "bgm_volume", tmpVolume);
        Utility.savePrefsFloat(this, "se_volume", tmpVolume);
        Utility.savePrefsFloat(this, "bgm_master_volume", tmpVolume);
        Utility.savePrefsFloat(this, "se_master_volume", tmpVolume);

        // KPI送信
        Utility.updateKpiData(this, getPrefsKey());

        // メイン画面を起動
        Intent intent =new Intent(Intent.ACTION_MAIN);
        intent.setAction(Intent.CATEGORY_LAUNCHER);
        intent.setClassName(this, "com.renralia.plugin.MainActivity");
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);

        // unity側へmassage
        if(UnityPlayer.currentActivity != null && !UnityPlayer.currentActivity.isFinishing()){
            UnityPlayer.UnitySendMessage("ApplicationPauseController", "SetSound", String.valueOf(getValue()));
        }

        finish();
    }

    // オーバーライドしてボタン毎の値を渡す
    protected float getValue(){return 0;}
    /**
     * The base returns null, which reaches updateKpiData unless a subclass overrides it.
     */
    protected String getPrefsKey(){return null;}
}
