/*
 * Tests PurchasePlugin end to end against the store's billing service installed through Host,
 * reading each answer from UnityPlayer.sentMessages as a PurchaseObject callback string. Before
 * each test the Purchase singleton is cleared and the store gets gem_100 and gem_500. The tests
 * cover product lookup, an unpaid buy flow, restoring and consuming an owned product, and error
 * codes for calls made too early, calls that overlap, broken input and unknown products.
 */
package com.renralia.purchase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.android.vending.billing.InAppBillingService;
import com.renralia.GameTestBase;
import com.renralia.purchase.unity.PurchasePlugin;
import com.renralia.start.Host;
import com.unity3d.player.UnityPlayer;

import java.lang.reflect.Field;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;

public class PurchasePluginTest extends GameTestBase {
	private InAppBillingService store;
	private PurchasePlugin plugin;

	@Before
	public void openStore() throws Exception {
		Field instance = Purchase.class.getDeclaredField("sPurchaseInstance");
		instance.setAccessible(true);
		// Clears sPurchaseInstance so that each test's Purchase binds this test's store, not an
		// earlier one.
		instance.set(null, null);
		store = Host.installStore(game.getApplication());
		store.addProduct("gem_100", "120 JPY", "100 gems", "A pouch of 100 gems");
		store.addProduct("gem_500", "490 JPY", "500 gems", "A chest of 500 gems");
		plugin = new PurchasePlugin();
	}

	/** Runs the call and returns the one message it sent to the game. */
	private String call(Runnable scriptCall) throws InterruptedException {
		int sent = UnityPlayer.sentMessages.size();
		scriptCall.run();
		Host.waitFor(() -> UnityPlayer.sentMessages.size() > sent);
		// Checks that exactly one message was sent, then returns it.
		assertEquals(sent + 1, UnityPlayer.sentMessages.size());
		return UnityPlayer.sentMessages.get(sent);
	}

	private static String failed(int errorCode) {
		return "PurchaseObject.CallBackFailed({\"errorCode\":" + errorCode + "})";
	}

	@Test
	public void productsAndAnUnpaidPurchase() throws Exception {
		plugin.initPurchase();
		String products = call(() -> plugin.getProducts("[\"gem_100\",\"gem_999\"]"));
		// gem_999 is unknown to the store and so is left out of the answer.
		assertEquals("PurchaseObject.CallBackGetProducts({\"products\":{\"gem_100\":"
				+ "{\"price\":\"120 JPY\",\"description\":\"A pouch of 100 gems\",\"title\":\"100 gems\"}}})", products);

		plugin.startPurchase("gem_100", "order-1");
		PurchaseActivity purchaseActivity = Host.startedPurchaseActivity(game);
		// The store's buy screen returns without a purchase, which reaches the game as error 3,
		// and PurchaseActivity finishes.
		assertEquals(failed(3), call(() -> Host.runBuyFlow(purchaseActivity)));
		assertTrue(purchaseActivity.isFinishing());

		// A JSON array missing its closing bracket gives error 101.
		assertEquals(failed(101), call(() -> plugin.getProducts("[\"gem_100\"")));
	}

	@Test
	public void ownedProductIsRestoredAndConsumed() throws Exception {
		// Marks gem_500 as owned before initPurchase.
		store.setOwned(game.getPackageName(), "gem_500");
		plugin.initPurchase();
		assertEquals("PurchaseObject.CallBackCheckPurchased({\"results\":{\"gem_100\":false,\"gem_500\":true}})",
				call(() -> plugin.checkPurchased("[\"gem_100\",\"gem_500\"]")));

		// Buying an owned product answers at once with restore true, and no PurchaseActivity is
		// started.
		String restored = call(() -> plugin.startPurchase("gem_500", "order-2"));
		// Takes the JSON between the first '(' and the final ')'.
		JSONObject answer = new JSONObject(restored.substring(restored.indexOf('(') + 1, restored.length() - 1));
		assertTrue(restored.startsWith("PurchaseObject.CallBackPurchased("));
		assertEquals("gem_500", answer.getString("productId"));
		assertTrue(answer.getBoolean("restore"));
		assertEquals("gem_500", new JSONObject(answer.getString("purchaseData")).getString("productId"));
		assertNull(shadowOf(game).getNextStartedActivity());

		// finishPurchase with true consumes gem_500. The idle lets that finish, so the next check
		// reports it as not owned.
		plugin.finishPurchase("gem_500", true);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("PurchaseObject.CallBackCheckPurchased({\"results\":{\"gem_500\":false}})",
				call(() -> plugin.checkPurchased("[\"gem_500\"]")));
	}

	@Test
	public void errorsReachTheGame() throws Exception {
		// Calling before initPurchase gives error 100.
		assertEquals(failed(100), call(() -> plugin.getProducts("[\"gem_100\"]")));

		plugin.initPurchase();
		plugin.getProducts("[\"gem_100\"]");
		// getProducts is still waiting for its answer, so checkPurchased is refused with error
		// 102. The idle then lets getProducts answer as message 2, after 100 and 102.
		assertEquals(failed(102), call(() -> plugin.checkPurchased("[\"gem_100\"]")));
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(UnityPlayer.sentMessages.get(2).startsWith("PurchaseObject.CallBackGetProducts("));

		plugin.startPurchase("gem_999", "order-3");
		PurchaseActivity purchaseActivity = Host.startedPurchaseActivity(game);
		// An unknown product gives failed(0) as message 3, and PurchaseActivity finishes without a
		// buy flow.
		assertEquals(failed(0), UnityPlayer.sentMessages.get(3));
		assertTrue(purchaseActivity.isFinishing());
	}
}
