/*
 * Measures memory pressure for this process and the device, and reports it either as a MemoryData
 * snapshot or as Logcat rows. getMemoryInfo combines the process PSS, the device totals that
 * getMemoryTotals parses from /proc/meminfo with matchText and extractMemValue, and the Java heap
 * limits from Runtime into two over-threshold flags. outputMemoryinfo is a stress probe that logs
 * one row per pass while holding more and more heap. The inner classes are non-static, so they are
 * created through a MemoryPlugin instance.
 */
package com.renralia.plugin;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.os.Debug;

import com.renralia.util.CommonPlugin;
import com.renralia.util.log.Logger;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class MemoryPlugin {

	/**
	 * The long and float copies of 1024 make the divisions below run in long or float arithmetic;
	 * MB is 1048576 bytes.
	 */
	private static final long KB_L = 1024;
	private static final int KB = 1024;
	private static final float KB_F = 1024;
	private static final int MB = KB * KB;
	private static final long MB_L = KB_L * KB_L;

	/**
	 * メモリー状態データ
	 */
	public class MemoryData {
		/**
		 * totalUse and threshold are in MB; vmMemoryTotal and vmMemoryKeep are the Java heap
		 * maximum and the heap currently reserved, also in MB.
		 */
		public float totalUse;
		public float threshold;
		public boolean isMemoryOver;
		
		public float vmMemoryTotal;
		public float vmMemoryKeep;
		public boolean isVmOver;
	}
	
	/**
	 * メモリー条件情報
	 */
	public class MemoryTotals {
		/**
		 * Every value is in MB, converted from the kB figures in /proc/meminfo; a field that is
		 * not found stays 0.
		 */
		public float activeTotal;
		public float inActiveTotal;
		public float memFree;
		public float memCache;
		public float memSwapCache;
		public float memTotal;
	}
	/**
	 * 現在のメモリー状況を取得します。
	 * @param threthold_alternater シビアチェック時の余剰設定値
	 * @param theshold_ratio メモリ総量に対する閾値の比率
	 * @param vmMemory_ratio VM最大メモリに対する確保量の閾値比率
	 * @return メモリーステータス
	 */
	public MemoryData getMemoryInfo(int threthold_alternater, float theshold_ratio, float vmMemory_ratio){
		Activity activity = CommonPlugin.getCurrentActivity();
		if(activity == null){
			// A missing activity or ActivityManager yields a MemoryData whose numbers are all 0
			// and whose flags are both false.
			return new MemoryData();
		}

		//メモリー値取得
		ActivityManager am = null;
		try {
			am = (ActivityManager)activity.getSystemService(Activity.ACTIVITY_SERVICE);
		} catch (Exception e) {
			//何もしない
		}
		if(am == null){
			return new MemoryData();
		}
		
		ActivityManager.MemoryInfo amInfo = new ActivityManager.MemoryInfo();
		am.getMemoryInfo(amInfo);
		int[] myMempid = new int[] { android.os.Process.myPid() };
		Debug.MemoryInfo[] dmi = am.getProcessMemoryInfo(myMempid);

		MemoryTotals mt = getMemoryTotals();
		
		MemoryData mi = new MemoryData();
		mi.totalUse = dmi[0].getTotalPss() / KB_F;
		// PSS is reported in kB, so dividing by 1024 gives MB. The threshold is a share of device
		// RAM minus a margin in MB: memTotal 2048, ratio 0.5 and alternater 100 give 924, so a PSS
		// of 1000 sets isMemoryOver. When memTotal is 0, the threshold is negative.
		mi.threshold = (mt.memTotal * theshold_ratio) - threthold_alternater;
		mi.isMemoryOver = mi.totalUse > mi.threshold;
		
		// maxMemory and totalMemory are in bytes and are divided twice by 1024 to get MB; a 256 MB
		// limit with 192 MB reserved gives 0.75, which is over a ratio of 0.7.
		mi.vmMemoryTotal = Runtime.getRuntime().maxMemory() / KB_L / KB_F;
		mi.vmMemoryKeep = Runtime.getRuntime().totalMemory() / KB_L / KB_F;
		mi.isVmOver = mi.vmMemoryKeep / mi.vmMemoryTotal > vmMemory_ratio;
		
		return mi;
	}
	
	
	
	/**
	 * 端末のメモリ総容量を取得します。
	 * @return メモリ総量
	 */
	public MemoryTotals getMemoryTotals(){
		MemoryTotals mt = new MemoryTotals();
		byte[] readBuffer = new byte[KB];
		float memFree = 0;
		float memActive = 0;
		float memInactive = 0;
		float memCache = 0;
		float memSwapCache = 0;
		float memTotal = 0;
		
		try{
        // A single read takes at most 1024 bytes, so only the start of the file is scanned and
        // entries beyond it stay 0.
        FileInputStream is = new FileInputStream("/proc/meminfo");
        int len = is.read(readBuffer);
        is.close();
        final int BUFLEN = readBuffer.length;
        
        // Matches are tried only at line starts: the inner loop below moves i to the newline and
        // the outer i++ steps past it. The scan also stops once MemFree, Active and Inactive are
        // all non-zero, so entries after that point stay 0.
        for (int i = 0; i < len && (memFree == 0 || memActive == 0 || memInactive == 0); i++) {
            if (matchText(readBuffer, i, "MemFree")) {
                // Skipping the key length puts i on the colon, and extractMemValue then reads the
                // first run of digits, so "MemFree:  512000 kB" gives 512000.
                i += 7;
                memFree = extractMemValue(readBuffer, i);
            }else if (matchText(readBuffer, i, "Active")) {
                i += 6;
                memActive = extractMemValue(readBuffer, i);
            }else if (matchText(readBuffer, i, "Inactive")) {
                i += 8;
                memInactive = extractMemValue(readBuffer, i);
            }else if (matchText(readBuffer, i, "Cached")) {
                i += 6;
                memCache = extractMemValue(readBuffer, i);
            }else if (matchText(readBuffer, i, "SwapCached")) {
                i += 10;
                memSwapCache = extractMemValue(readBuffer, i);
            }else if (matchText(readBuffer, i, "MemTotal")) {
                i += 8;
                memTotal = extractMemValue(readBuffer, i);
            }
            for (; i < BUFLEN && readBuffer[i] != '\n'; i++) {
            }
        }
		
        mt.activeTotal = memActive / KB_F;
        mt.inActiveTotal = memInactive / KB_F;
        mt.memFree = memFree / KB_F;
        mt.memCache = memCache / KB_F;
        mt.memSwapCache = memSwapCache / KB_F;
        mt.memTotal = memTotal / KB_F;
        
		} catch (FileNotFoundException e) {
			Logger.debug("getMemoryTotals", e.getMessage());
		} catch (IOException e) {
			Logger.debug("getMemoryTotals", e.getMessage());
		}
		
		// If the file cannot be opened or read, the exception is logged and mt is returned with
		// every field at 0.
		return mt;
	}
	
	private static boolean matchText(byte[] buffer, int index, String text) {
		boolean answer = false;
        int N = text.length();
        // The strict < keeps index + i inside the buffer, so a key that would end exactly at the
        // buffer's end does not match; bytes are compared with chars as ASCII.
        if ((index + N) < buffer.length) {
            for (int i = 0; i < N; i++) {
                if (buffer[index + i] != text.charAt(i)) {
                    return answer;
                }
            }
            answer = true;
        }
        
        return answer;
    }
	
	private static float extractMemValue(byte[] buffer, int index) {
		float answer = 0;
		
        // Non-digits are skipped up to the line end, then one run of digits is parsed and the unit
        // after it is ignored; a line with no digit gives 0.
        while (index < buffer.length && buffer[index] != '\n') {
            if (buffer[index] >= '0' && buffer[index] <= '9') {
                int start = index;
                index++;
                while (index < buffer.length && buffer[index] >= '0'
                        && buffer[index] <= '9') {
                    index++;
                }
                String str = new String(buffer, start, index - start);
                try {
                    answer = Float.parseFloat(str);
                } catch (NumberFormatException e) {
                } 
                break;
            }
            index++;
        }
        
        return answer;
	}
	
	/**
	 * デバッグ用メモリの状況をLogcatに出力します。
	 * @param allocSize 1度に消費するメモリサイズ(MB)。
	 */
	public void outputMemoryinfo(int allocSize){
		Activity activity = CommonPlugin.getCurrentActivity();
		if(activity == null){
			return;
		}
		
		@SuppressWarnings("rawtypes")
		List<byte[]> memoryList = new ArrayList();
		try{
			Logger.info("MemoryInfo", "Header:buffer_size", "availMem", "threshold", "lowMemory", "TotalPrivate", "TotalPss", "TotalShared", "native:total","native:used","native:free","vm:total", "vm:keep", "vm:used", "vm:free",
					"ActiveFree", "InActiveFree", "MemFree",  "MemCache", "Active", "InActive", "MemTotal");
		Runtime r = Runtime.getRuntime();
		// This loop only ends through an early return, an exception or running out of memory. Each
		// pass logs one row and then allocates another allocSize MB.
		while(true)
		{
			MemoryTotals mt = getMemoryTotals();
          /* --------------- ActivityManager ---------------
           * availMem			・・・現在のデバイスの利用可能メモリ
           * threshold			・・・低メモリ優先終了の閾値
           * lowMemory			・・・低メモリ状態かどうか
           * 
           * --------------- VM Status ---------------
           * memoryInfo.getSummary-Private   	・・・プライベートdirtyサイズ
           * memoryInfo.getSummary-Pss    ・・・e-pss==プロセス別メモリサイズ(共有メモリを分散させた値)
           * memoryInfo.getSummary-Shared     	・・・共有dirtyサイズ
           * 
           * --------------- Native Status ------------
           * NativeMemory-Total  ・・・Native Heap size:いわゆるC++言語などの動的確保で使用されるメモリサイズ。
           * NativeMemory-Used      ・・・Native Heap Allocated:実際に使用しているサイズ
           * NativeMemory-Free       ・・・Native Heap Free:空きサイズ
           * 
           * --------------- Dalvik Status ------------
           * maxMemory          ・・・dalvik:heap size、使用出来る最大のDalvikメモリサイズ(Java言語など)
           * totalMemory          ・・・dalvik:実際にnew()等を使って確保した
           * used-totalMemory       ・・・dalvik:totalMemoryの使用状況
           * FreeMemory         ・・・フリーエリア
           * 
           * --------------- ---------------------------
           * MemoryTotals
           *   activeTotal：Active
           *   inActiveTotal ：Inactive
           *   memFree ：空きメモリ
           *   memCache：バックグランド待機キャッシュ
           *   memSwapCache：スワップ時の二次キャッシュメモリ
           *   memTotal：メモリ総量
           * ---------------------------------------------------------------------------------------
           */
            ActivityManager am = (ActivityManager)activity.getSystemService(Activity.ACTIVITY_SERVICE);
			ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
			
			//以下をMBに変換
			am.getMemoryInfo(mi);
			int[] myMempid = new int[] { android.os.Process.myPid() };
			Debug.MemoryInfo[] dmi = am.getProcessMemoryInfo(myMempid);
			if(dmi != null && 1 > dmi.length){
				return;
			}
			Debug.MemoryInfo memoryInfo = dmi[0];
			// Each row lists the number of blocks held, ActivityManager figures, process dirty and
			// PSS sizes, native heap, Java heap and the /proc/meminfo totals; for example, an
			// availMem of 1572864000 bytes divided by MB_L gives 1500.
			Logger.info("MemoryInfo", "Data:", String.valueOf(memoryList.size()), l2a(mi.availMem / MB_L),l2a(mi.threshold / MB_L), String.valueOf(mi.lowMemory),
					f2a(memoryInfo.getTotalPrivateDirty() / KB_F), f2a(memoryInfo.getTotalPss() / KB_F), f2a(memoryInfo.getTotalSharedDirty() / KB_F),
					l2a(Debug.getNativeHeapSize() / MB_L), l2a(Debug.getNativeHeapAllocatedSize() / MB_L), l2a(Debug.getNativeHeapFreeSize() / MB_L),
					l2a(r.maxMemory() / MB_L), l2a(r.totalMemory() / MB_L), l2a((r.totalMemory() - r.freeMemory()) / MB_L), l2a(r.freeMemory() / MB_L),
					f2a(mt.activeTotal + mt.memFree), f2a(mt.inActiveTotal + mt.memFree), f2a(mt.memFree), f2a(mt.memCache), f2a(mt.activeTotal), f2a(mt.inActiveTotal), f2a(mt.memTotal));
            // The list keeps each allocSize MB block referenced, so the heap grows by that much on
            // every pass, and memoryList.size() counts the blocks already held.
            memoryList.add(new byte[MB * allocSize]);
        }

		} catch (Exception | OutOfMemoryError e) {
			// OutOfMemoryError is caught along with the exceptions; after the method returns,
			// memoryList is unreachable and its blocks can be collected.
			Logger.debug("MemoryInfo", e.getMessage());
        }
	}
	
    @SuppressLint("DefaultLocale")
	private static String f2a(float val){
        // String.format without a Locale uses the device default, so the decimal separator may be
        // a comma.
        return String.format("%.2f", val);
    }
	
    @SuppressLint("DefaultLocale")
	private static String l2a(long val){
        // The value is already a whole number from long division, so it prints with two zero
        // decimals, e.g. 1500 becomes "1500.00".
        return String.format("%.2f", (double) val);
    }
}
