package com.renralia.start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.android.vending.billing.InAppBillingService;
import com.renralia.purchase.PurchaseActivity;

import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

/**
 * The host's part that the game's device does: the looper, the store's bound service and its screen.
 */
public final class Host {
	private Host() {}

	/** Runs the main looper until done holds, for up to ten seconds. */
	public static void waitFor(BooleanSupplier done) throws InterruptedException {
		// 1000 passes with a 10 ms sleep each, so about ten seconds plus the idle time. A timeout
		// returns without an error, so callers check the state themselves.
		for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
	}

	/** Installs the store's billing service as the one that Purchase binds. */
	public static InAppBillingService installStore(Application application) {
		InAppBillingService store = new InAppBillingService(application);
		// As on a device, unbinding tells the app nothing.
		shadowOf(application).setUnbindServiceCallsOnServiceDisconnected(false);
		// Action and package must match the intent that Purchase binds; otherwise the shadow finds
		// no service for it.
		Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
		shadowOf(application).setComponentNameAndServiceForBindServiceForIntent(bind,
				new ComponentName("com.android.vending", InAppBillingService.class.getName()), store);
		return store;
	}

	/** Creates the PurchaseActivity that Purchase.startPurchase asked the game activity to start. */
	public static PurchaseActivity startedPurchaseActivity(Activity game) {
		// Runs the startActivity call that was posted, so the started intent is there to read.
		shadowOf(Looper.getMainLooper()).idle();
		return Robolectric.buildActivity(PurchaseActivity.class, shadowOf(game).getNextStartedActivity()).setup().get();
	}

	/** Shows the store's buy screen that PurchaseActivity opened and hands its result back. */
	public static void runBuyFlow(PurchaseActivity purchaseActivity) {
		ShadowActivity shadow = shadowOf(purchaseActivity);
		ShadowActivity.IntentSenderRequest request = shadow.getLastIntentSenderRequest();
		// Sending the request starts the buy flow's activity from the application, not from
		// purchaseActivity.
		request.send();
		Intent flowIntent = shadowOf(purchaseActivity.getApplication()).getNextStartedActivity();
		ShadowActivity flow = shadowOf(Robolectric.buildActivity(InAppBillingService.BuyFlowActivity.class, flowIntent).setup().get());
		// Hands the flow's result back under the request code that PurchaseActivity used, as the
		// system would.
		shadow.callOnActivityResult(request.requestCode, flow.getResultCode(), flow.getResultIntent());
	}
}
