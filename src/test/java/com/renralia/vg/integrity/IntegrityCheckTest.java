/*
 * Tests IntegrityGuard, which runs lists fetched from a server through a check and reports a
 * CheckResult, and TamperDetector, whose check reads its lists through extractFile. device() gives
 * each test a device id, an installed Play Store package and a signing certificate for the app.
 * installPackage and file add the packages and files that a list can name. The codes the tests
 * expect are: "0" for nothing found, "1" for a package from list k, "2" for a file from list z,
 * "3" for a path from list y, "4" for a missing store, and "6" for a foreign signature.
 */
package com.renralia.vg.integrity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Build;
import android.provider.Settings;

import com.renralia.GameTestBase;
import com.renralia.start.Host;
import com.renralia.start.LocalServer;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

public class IntegrityCheckTest extends GameTestBase {
	/**
	 * The certificate the app is signed with. One test hashes it to build the matching
	 * fingerprint.
	 */
	private static final byte[] APP_CERTIFICATE = { 0x30, 0x01, 0x02, 0x03 };

	@Before
	public void device() {
		Settings.Secure.putString(game.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4");
		installPackage("com.android.vending");
		// The mutable package info lets the test set the signatures of the app's own package.
		shadowOf(game.getPackageManager()).getInternalMutablePackageInfo(game.getPackageName()).signatures =
				new Signature[] { new Signature(APP_CERTIFICATE) };
	}

	private void installPackage(String name) {
		PackageInfo info = new PackageInfo();
		info.packageName = name;
		shadowOf(game.getPackageManager()).installPackage(info);
	}

	/** A file the test makes, under the app's files folder. */
	private String file(String name, boolean executable) throws IOException {
		File file = new File(game.getFilesDir(), name);
		try (FileWriter writer = new FileWriter(file)) {
			writer.write("#!/bin/sh\n");
		}
		// The tests make the z-list tool executable and the y-list marker not.
		file.setExecutable(executable);
		return file.getAbsolutePath();
	}

	private CheckResult runGuard(LocalServer server, String signature) throws InterruptedException {
		IntegrityGuard guard = new IntegrityGuard();
		guard.run(game, server.url("/lists/"), signature);
		// run gives a first result at once. waitFor polls until consumeResult returns a different
		// object, which is the network check's result, and that one is returned.
		CheckResult first = guard.consumeResult();
		Host.waitFor(() -> guard.consumeResult() != first);
		return guard.consumeResult();
	}

	@Test
	public void networkListsDecideTheResult() throws Exception {
		try (LocalServer server = new LocalServer()) {
			// Each list is served gzip-compressed under the prefix given to the guard. With names
			// that match nothing, the result is "0" with no caution.
			server.putGzipLines("/lists/z", "no-such-root-tool");
			server.putGzipLines("/lists/y", "/no/such/marker");
			server.putGzipLines("/lists/k", "com.example.no.such.app");
			CheckResult clean = runGuard(server, "");
			assertEquals("0", clean.code);
			assertFalse(clean.caution);

			String marker = file("marker", false);
			server.putGzipLines("/lists/y", "/no/such/marker", marker);
			CheckResult found = runGuard(server, "");
			assertEquals("3", found.code);
			assertEquals(marker, found.detail);
			assertTrue(found.caution);
			// The fetched y list isn't left behind in the files folder.
			assertFalse(new File(game.getFilesDir(), "y").exists());
		}
	}

	@Test
	public void aForeignSignatureIsReported() throws Exception {
		StringBuilder fingerprint = new StringBuilder();
		// Builds the certificate's SHA-1 as two upper-case hex digits per byte, joined by ":".
		for (byte b : MessageDigest.getInstance("SHA-1").digest(APP_CERTIFICATE)) {
			fingerprint.append(fingerprint.length() > 0 ? ":" : "").append(String.format("%02X", b));
		}
		try (LocalServer server = new LocalServer()) {
			IntegrityGuard guard = new IntegrityGuard();
			guard.run(game, server.url("/lists/"), "00:11:22");
			// A fingerprint that doesn't match gives "6" in the first result, before any network
			// check.
			CheckResult result = guard.consumeResult();
			assertEquals("6", result.code);
			assertTrue(result.caution);

			// Its network check runs before this one, which is waited for.
			assertEquals("0", runGuard(server, fingerprint.toString()).code);
			// The first guard still reports "6", so its clean network check didn't replace the
			// signature finding.
			assertEquals("6", guard.consumeResult().code);
		}
	}

	/** Checks with the given lists, as the network check does with fetched ones. */
	private CheckResult check(Map<String, String[]> lists) {
		return new TamperDetector() {
			@Override
			protected void extractFile(Activity activity, String entryName, String outputName) {
				// Entries missing from the map are not written, as if that list were absent.
				if (lists.containsKey(entryName)) {
					try (FileWriter writer = new FileWriter(outputName)) {
						writer.write(String.join("\n", lists.get(entryName)));
					} catch (IOException e) {
						throw new AssertionError(e);
					}
				}
			}
		}.check(game);
	}

	private static Map<String, String[]> lists(String name, String... lines) {
		Map<String, String[]> lists = new HashMap<>();
		lists.put(name, lines);
		return lists;
	}

	private void assertFinds(String code, String detail, CheckResult result) {
		assertEquals(Arrays.asList(code, detail, true), Arrays.asList(result.code, result.detail, result.caution));
		// A finding is cached in a file named Build.SERIAL in the files folder. Deleting it lets
		// the next check start fresh.
		new File(game.getFilesDir(), Build.SERIAL).delete();
	}

	@Test
	public void eachListFindsWhatItNames() throws Exception {
		String tool = file("fake-su", true);
		assertFinds("2", tool, check(lists("z", "no-such-root-tool", tool)));
		String marker = file("marker", false);
		// The empty first line of the y list matches nothing, so the marker is what is found.
		assertFinds("3", marker, check(lists("y", "", marker)));
		installPackage("com.example.rootcloak");
		assertFinds("1", "com.example.rootcloak", check(lists("k", "com.example.none", "com.example.rootcloak")));
	}

	@Test
	public void aFindingIsCachedForLaterChecks() throws Exception {
		String marker = file("marker", false);
		check(lists("y", marker));
		// With no lists at all, the finding cached by the previous check comes back unchanged.
		CheckResult cached = check(new HashMap<>());
		assertEquals(Arrays.asList("3", marker, true), Arrays.asList(cached.code, cached.detail, cached.caution));
	}

	@Test
	public void playStoreMustBeInstalledWhenTheDeviceHasAnId() {
		// The store present gives "0" and the store removed gives "4". With ANDROID_ID set to
		// null, the missing store is no longer reported.
		assertEquals("0", check(new HashMap<>()).code);
		shadowOf(game.getPackageManager()).deletePackage("com.android.vending");
		assertFinds("4", "com.android.vending", check(new HashMap<>()));
		Settings.Secure.putString(game.getContentResolver(), Settings.Secure.ANDROID_ID, null);
		assertEquals("0", check(new HashMap<>()).code);
	}
}
