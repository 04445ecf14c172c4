/*
 * Sound shortcut that stores and sends volume 1 with KPI key Quick_Play.
 */
package com.renralia.sus.ropng;

public class ShortcutSoundPlay extends ShortcutSound {
    //オーバーライドしてボタン毎の値を渡す
    @Override
    protected float getValue(){return 1;}

    @Override
    protected String getPrefsKey(){return "Quick_Play";}
}
