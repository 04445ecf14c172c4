/*
 * Sound shortcut that stores and sends volume 0 with KPI key Quick_Pause.
 */
package com.renralia.sus.ropng;

public class ShortcutSoundPause extends ShortcutSound {
    //オーバーライドしてボタン毎の値を渡す
    @Override
    protected float getValue(){return 0;}

    @Override
    protected String getPrefsKey(){return "Quick_Pause";}
}
