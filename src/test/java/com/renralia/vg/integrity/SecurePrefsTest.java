/*
 * Checks that SecurePrefs.save, load, remove and clearAll round-trip values through the "vg_pref"
 * preferences file, and that neither keys nor values are stored there as given. A key that was
 * never saved, was removed or was cleared loads as "".
 */
package com.renralia.vg.integrity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.renralia.GameTestBase;

import java.util.Map;

import org.junit.Test;

public class SecurePrefsTest extends GameTestBase {

	@Test
	public void savedValuesComeBackAndAreNotStoredPlain() {
		assertTrue(SecurePrefs.save(game, "user_token", "tok-7781"));
		assertTrue(SecurePrefs.save(game, "nickname", "アリス"));
		assertEquals("tok-7781", SecurePrefs.load(game, "user_token"));
		assertEquals("アリス", SecurePrefs.load(game, "nickname"));
		assertEquals("", SecurePrefs.load(game, "never_saved"));

		Map<String, ?> stored = game.getSharedPreferences("vg_pref", 0).getAll();
		// Each saved key adds exactly one stored entry.
		assertEquals(2, stored.size());
		for (Map.Entry<String, ?> entry : stored.entrySet()) {
			// No stored name or value contains a plain key or value, including the non-ASCII one.
			assertFalse(entry.getKey().contains("user_token") || entry.getKey().contains("nickname"));
			assertFalse(entry.getValue().toString().contains("tok-7781") || entry.getValue().toString().contains("アリス"));
		}
	}

	@Test
	public void removeAndClearAllForgetValues() {
		SecurePrefs.save(game, "a", "1");
		SecurePrefs.save(game, "b", "2");
		// Removing "a" leaves "b" in place, and clearAll then forgets it too.
		assertTrue(SecurePrefs.remove(game, "a"));
		assertEquals("", SecurePrefs.load(game, "a"));
		assertEquals("2", SecurePrefs.load(game, "b"));
		assertTrue(SecurePrefs.clearAll(game));
		assertEquals("", SecurePrefs.load(game, "b"));
	}
}
