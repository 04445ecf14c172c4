// Stand-in for the Unity engine's UnityPlayer (not served): it runs no game scripts. It holds the
// running game activity and keeps each message sent to the scripts, printing it, so a run can read it.
package com.unity3d.player;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

public class UnityPlayer {
	public static Activity currentActivity;

	/** Each message as "object.method(message)", in the order sent. */
	public static final List<String> sentMessages = new ArrayList<>();

	public static void UnitySendMessage(String gameObject, String method, String message) {
		String line = gameObject + "." + method + "(" + message + ")";
		sentMessages.add(line);
		System.out.println("UnitySendMessage " + line);
	}
}
