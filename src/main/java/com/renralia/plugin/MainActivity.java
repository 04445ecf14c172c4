package com.renralia.plugin;

import com.unity3d.player.UnityPlayerActivity;

/**
 * The game's activity: the launcher starts it, and notifications and shortcuts open it.
 */
public class MainActivity extends UnityPlayerActivity {
}
