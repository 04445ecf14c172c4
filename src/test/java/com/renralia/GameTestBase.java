package com.renralia;

import android.app.Activity;

import com.renralia.plugin.MainActivity;
import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Starts the game's activity, as the running game has it, with no message sent yet. */
@RunWith(RobolectricTestRunner.class)
public abstract class GameTestBase {
	protected Activity game;

	@Before
	public void startGame() {
		// sentMessages is static, so it is cleared to let each test count and index messages from
		// zero.
		UnityPlayer.sentMessages.clear();
		// Creating the activity sets UnityPlayer.currentActivity, which the plugins read.
		game = Robolectric.buildActivity(MainActivity.class).setup().get();
	}
}
