package com.renralia.purchase;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * Started by Purchase.startPurchase while the billing connection is open: runs the store's buy
 * flow and hands its result back to Purchase.
 */
public class PurchaseActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		// False means the purchase could not start, so the activity finishes at once instead of
		// staying open.
		if (!Purchase.sharedManager().startPurchaseFromPurchaseActivity(intent.getStringExtra("productId"), intent.getStringExtra("uniqueId"), this)) {
			finish();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A result that Purchase does not take is reported to the game as an unknown error. The
		// activity finishes either way.
		if (!Purchase.sharedManager().catchActivityResult(requestCode, resultCode, data)) {
			Purchase.sharedManager().catchActivityError(Purchase.PURCHASE_ERROR_UNKNOWN);
		}
		finish();
	}
}
