/*
 * Runs a chain of device checks and returns the first cautionary result. The chain reads a saved
 * finding first, then checks for the com.android.vending package, then reads three lists named
 * "z", "y" and "k". Those lists feed, in that order, the root-binary, file-existence and
 * installed-package checks. Each list is produced by extractFile, which subclasses override, and
 * readList deletes it after reading. buildResult saves any cautionary finding to a file named
 * after Build.SERIAL, and loadCachedResult returns that finding on later calls until the file is
 * removed.
 */
package com.renralia.vg.integrity;

import android.app.Activity;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;

public class TamperDetector {
	// A result stored by an earlier detection takes precedence over the checks below
	public CheckResult check(Activity activity) {
		CheckResult result = loadCachedResult(activity);
		if (result == null)
		{
			// When android_id is missing, checkPlayStore returns a non-cautionary "4". The checks
			// below still run, and that result is replaced by "0" if nothing is found.
			result = checkPlayStore(activity);
			if ((result == null) || (!result.caution))
			{
				List<String> list = readList(activity, "z");
				if (list != null)
				{
					result = checkRootBinaries(activity, list);
					if (result != null) {
						return result;
					}
				}
				list = readList(activity, "y");
				if (list != null)
				{
					result = checkExecutables(activity, list);
					if (result != null) {
						return result;
					}
				}
				list = readList(activity, "k");
				if (list != null)
				{
					result = checkInstalledPackages(activity, list);
					if (result != null) {
						return result;
					}
				}
				// Code "0" with caution false means no check found anything.
				result = buildResult(activity, "0", "", false);
			}
		}
		return result;
	}
	
	// Extracts the named list to a temporary file, reads it line by line and deletes it
	private List<String> readList(Activity activity, String rname) {
		String binName = getFilesPath(activity) + "/" + rname;
		
		// For example, rname "z" is extracted to "<files>/zn".
		String listName = binName + "n";
		
		extractFile(activity, rname, listName);
		
		List<String> list = new ArrayList<>();
		
		BufferedReader reader = null;
		FileReader file = null;
		try
		{
			file = new FileReader(listName);
			reader = new BufferedReader(file);
			String line = null;
			while ((line = reader.readLine()) != null) {
				list.add(line);
			}
			reader.close();
			file.close();
		}
		catch (Exception e) {
			// Any read error, such as a file that was never extracted, returns null and skips that
			// check. The temporary file is then not deleted.
			return null;
		}
		new File(listName).delete();
		
		return list;
	}
	
	protected void extractFile(Activity activity, String entryName, String outputName) {}
	
	private CheckResult checkInstalledPackages(Activity activity, List<String> packages)
	{
		PackageManager manager = activity.getPackageManager();
		List<ApplicationInfo> infos = manager.getInstalledApplications(PackageManager.GET_META_DATA);
		for (ApplicationInfo info : infos) {
			for (String name : packages) {
				if ((name != null) && (!"".equals(name)) && (info.packageName.equals(name))) {
					return buildResult(activity, "1", name, true);
				}
			}
		}
		return null;
	}
	
	private CheckResult checkRootBinaries(Activity activity, List<String> binaries)
	{
		int apiLevel = Build.VERSION.SDK_INT;
		// On API 19 and later, each name is first run as a command. If exec starts a process, the
		// name resolved to a runnable binary and the process is destroyed at once. Otherwise exec
		// throws and the next name is tried.
		if (Build.VERSION_CODES.KITKAT <= apiLevel) {
			for (String name : binaries) {
				if ((name != null) && (!"".equals(name)))
				{
					Process process = null;
					try
					{
						Runtime runtime = Runtime.getRuntime();
						process = runtime.exec(name);
						process.destroy();
						
						return buildResult(activity, "2", name, true);
					}
					catch (Exception ignore) {}finally
					{
						if (process != null) {
							process.destroy();
						}
					}
				}
			}
		}
		// Each name is then looked up in three fixed directories, so "foo" checks /system/bin/foo,
		// /system/xbin/foo and /sbin/foo. The detail is the full path found.
		String[] paths = { "/system/bin/", "/system/xbin/", "/sbin/" };
		for (String name : binaries) {
			if ((name != null) && (!"".equals(name)))
			{
				String comName = "";
				for (String pname : paths)
				{
					comName = pname + name;
					
					File newFile = new File(comName);
					if (newFile.exists()) {
						return buildResult(activity, "2", comName, true);
					}
				}
			}
		}
		return null;
	}
	
	private CheckResult checkExecutables(Activity activity, List<String> binaries)
	{
		for (String name : binaries)
		{
			if ((name != null) && (!"".equals(name)))
			{
				// Entries in this list are used as complete paths.
				File file = new File(name);
				if (file.exists()) {
					return buildResult(activity, "3", name, true);
				}
			}
		}
		return null;
	}
	
	private CheckResult checkPlayStore(Activity activity)
	{
		// Caution is set only after buildResult has returned, so this finding is not written to
		// the saved-result file.
		CheckResult result = buildResult(activity, "4", "null", false);
		if (isAndroidIdMissing(activity)) {
			return result;
		}
		boolean res = false;
		String pack = "com.android.vending";
		// The loop scans every installed app without stopping at the first match.
		for (ApplicationInfo i : activity.getPackageManager().getInstalledApplications(PackageManager.GET_META_DATA)) {
			if (pack.equals(i.packageName)) {
				res = true;
			}
		}
		if (!res)
		{
			result.detail = pack;
			result.caution = true;
			return result;
		}
		// Null means the package was found and the next checks should run.
		return null;
	}
	
	private CheckResult loadCachedResult(Activity activity)
	{
		String path = getFilesPath(activity) + "/" + getSerial();
		File file = new File(path);
		
		// A saved file always yields a cautionary result. Its first line replaces code "5" and its
		// second line replaces detail "d". A read error keeps those defaults.
		CheckResult result = new CheckResult();
		result.code = "5";
		result.detail = "d";
		result.caution = true;
		result.time = String.valueOf(System.currentTimeMillis());
		if (file.exists())
		{
			String line = null;
			try
			{
				BufferedReader reader = new BufferedReader(new FileReader(file));
				if ((line = reader.readLine()) != null) {
					result.code = line;
				}
				if ((line = reader.readLine()) != null) {
					result.detail = line;
				}
				reader.close();
			}
			catch (Exception ignore) {}
		}
		else
		{
			// Null means no earlier finding, so check runs the full chain.
			result = null;
		}
		return result;
	}
	
	// A detected result is also written to a file named after the device serial
	private CheckResult buildResult(Activity activity, String code, String detail, boolean caution)
	{
		CheckResult result = new CheckResult();
		result.code = code;
		result.detail = detail;
		result.caution = caution;
		result.time = String.valueOf(System.currentTimeMillis());
		if (caution)
		{
			try
			{
				String path = getFilesPath(activity) + "/" + getSerial();
				File file = new File(path);
				// FileWriter then truncates the file, so only the latest finding's code and detail
				// are kept.
				file.createNewFile();
				
				PrintWriter writer = new PrintWriter(new BufferedWriter(new FileWriter(file)));
				writer.println(code);
				writer.println(detail);
				writer.close();
			}
			catch (Exception ignore) {}
		}
		return result;
	}
	
	protected static String getFilesPath(Activity activity)
	{
		return activity.getFilesDir().getAbsolutePath();
	}
	
	private static String getSerial()
	{
		return Build.SERIAL;
	}
	
	private static boolean isAndroidIdMissing(Activity activity)
	{
		boolean isMissing = false;
		try
		{
			// An exception leaves isMissing false, so the package scan still runs.
			String value = Settings.Secure.getString(activity.getContentResolver(), "android_id");
			if (value == null) {
				isMissing = true;
			}
		}
		catch (Exception ignore) {}
		return isMissing;
	}
}
