package com.renralia.start;

import android.app.ActivityManager;
import android.os.Debug;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivityManager;

/**
 * The host's part for MemoryPlugin: Robolectric leaves getProcessMemoryInfo unanswered, so this
 * answers it as a device would, with this process's Java heap in use as its Dalvik memory. After
 * answersLeft answers the process is gone and the answer is empty, which ends outputMemoryinfo.
 */
@Implements(ActivityManager.class)
public class ShadowDeviceMemory extends ShadowActivityManager {
	/**
	 * Static, so it is shared by every test in the JVM; whoever lowers it puts it back.
	 */
	public static int answersLeft = Integer.MAX_VALUE;

	@Implementation
	protected Debug.MemoryInfo[] getProcessMemoryInfo(int[] pids) {
		// Post-decrement: a value of 3 gives three answers, then empty ones, and the counter keeps
		// falling below zero.
		if (answersLeft-- <= 0) {
			return new Debug.MemoryInfo[0];
		}
		Runtime runtime = Runtime.getRuntime();
		// Used Java heap in KB; 300 MB in use gives 307200.
		int heapKb = (int) ((runtime.totalMemory() - runtime.freeMemory()) / 1024);
		// Every pid gets the same heap figure.
		Debug.MemoryInfo[] infos = new Debug.MemoryInfo[pids.length];
		for (int i = 0; i < pids.length; i++) {
			infos[i] = new Debug.MemoryInfo();
			infos[i].dalvikPss = heapKb;
			infos[i].dalvikPrivateDirty = heapKb;
		}
		return infos;
	}
}
