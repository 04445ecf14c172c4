/*
 * Tests MemoryPlugin with ShadowDeviceMemory answering the process memory query. Results are
 * compared with the host's own /proc/meminfo, so the tests need a host that has that file. The
 * static answer count is reset after each test so that no limit carries over.
 */
package com.renralia.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.renralia.GameTestBase;
import com.renralia.start.ShadowDeviceMemory;
import com.unity3d.player.UnityPlayer;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

@Config(shadows = ShadowDeviceMemory.class)
public class MemoryPluginTest extends GameTestBase {
	private final MemoryPlugin plugin = new MemoryPlugin();

	@After
	public void deviceAnswersAgain() {
		ShadowDeviceMemory.answersLeft = Integer.MAX_VALUE;
	}

	/**
	 * Keeps only the digits of the line and divides the kB value by 1024. For example, "MemTotal:
	 * 16384000 kB" gives 16000 MB. A missing field fails the test.
	 */
	private static float meminfoMb(String field) throws Exception {
		for (String line : Files.readAllLines(Paths.get("/proc/meminfo"))) {
			if (line.startsWith(field + ":")) {
				return Float.parseFloat(line.replaceAll("[^0-9]", "")) / 1024;
			}
		}
		throw new AssertionError(field);
	}

	@Test
	public void memoryInfoComparesUseWithThresholds() throws Exception {
		MemoryPlugin.MemoryData data = plugin.getMemoryInfo(100, 0.5f, 0.8f);
		assertTrue(data.totalUse > 0);
		// threshold = MemTotal MB × ratio − margin, which is 0.5 and 100 here.
		assertEquals(meminfoMb("MemTotal") * 0.5f - 100, data.threshold, 0.01f);
		assertEquals(data.totalUse > data.threshold, data.isMemoryOver);
		assertEquals(Runtime.getRuntime().maxMemory() / 1024f / 1024f, data.vmMemoryTotal, 0.01f);

		// With a zero margin and zero ratios, both flags are set. A VM ratio of 1 clears isVmOver.
		MemoryPlugin.MemoryData tight = plugin.getMemoryInfo(0, 0f, 0f);
		assertTrue(tight.isMemoryOver);
		assertTrue(tight.isVmOver);
		assertFalse(plugin.getMemoryInfo(0, 1f, 1f).isVmOver);
	}

	@Test
	public void totalsAreReadFromMeminfoLineStarts() throws Exception {
		MemoryPlugin.MemoryTotals totals = plugin.getMemoryTotals();
		assertEquals(meminfoMb("MemTotal"), totals.memTotal, 0.01f);
		assertEquals(meminfoMb("SwapCached"), totals.memSwapCache, 0.01f);
		assertTrue(totals.memFree > 0 && totals.activeTotal > 0 && totals.inActiveTotal > 0 && totals.memCache > 0);
	}

	@Test
	public void outputLogsARowPerPassUntilTheDeviceStopsAnswering() {
		// Two answers give the header plus data rows for passes 0 and 1; the third query gets an
		// empty answer and ends the loop.
		ShadowDeviceMemory.answersLeft = 2;
		plugin.outputMemoryinfo(1);
		List<ShadowLog.LogItem> rows = ShadowLog.getLogsForTag("MemoryInfo");
		assertEquals(3, rows.size());
		assertTrue(rows.get(0).msg.startsWith("Header:buffer_size, availMem"));
		assertTrue(rows.get(2).msg.startsWith("Data:, 1, "));
	}

	@Test
	public void outputEndsWhenTheHeapRunsOut() {
		// 2047 MB at once is more than the test heap (-Xmx2g) holds.
		plugin.outputMemoryinfo(2047);
		List<ShadowLog.LogItem> rows = ShadowLog.getLogsForTag("MemoryInfo");
		// Only the header and pass 0 are logged before the allocation fails.
		assertEquals(2, rows.size());
		assertTrue(rows.get(1).msg.startsWith("Data:, 0, "));
	}

	@Test
	public void withoutAGameActivityNothingIsMeasured() {
		// Without an activity, nothing is measured: threshold stays 0 and nothing is logged.
		UnityPlayer.currentActivity = null;
		assertEquals(0f, plugin.getMemoryInfo(100, 0.5f, 0.8f).threshold, 0f);
		plugin.outputMemoryinfo(1);
		assertTrue(ShadowLog.getLogsForTag("MemoryInfo").isEmpty());
	}
}
