// Stand-in for the Play Store's billing service (not rebuilt): the binder that the store's service
// hands to the app. It answers unpaid: its buy flow ends without payment, and a product is owned
// only when a test's own call to setOwned makes it so. The host registers it as the bound service
// for the app's bind intent.
package com.android.vending.billing;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class InAppBillingService extends IInAppBillingService.Stub {
	private static final int RESULT_OK = 0;
	private static final int RESULT_USER_CANCELED = 1;
	private static final int RESULT_ITEM_UNAVAILABLE = 4;
	private static final int RESULT_ITEM_ALREADY_OWNED = 7;
	private static final int RESULT_ITEM_NOT_OWNED = 8;

	private final Context context;
	private final Map<String, JSONObject> catalogue = new LinkedHashMap<>();
	/** Purchase data by product id, with its signature and token. */
	private final Map<String, String> owned = new LinkedHashMap<>();
	private final Map<String, String> signatures = new LinkedHashMap<>();
	private final Map<String, String> tokens = new LinkedHashMap<>();
	private KeyPair storeKey;

	public InAppBillingService(Context context) {
		this.context = context;
	}

	public void addProduct(String productId, String price, String title, String description) throws JSONException {
		catalogue.put(productId, new JSONObject().put("productId", productId).put("type", "inapp")
				.put("price", price).put("title", title).put("description", description));
	}

	/** Makes a product owned, as a paid purchase would; for a test's own call only. */
	public void setOwned(String packageName, String productId) throws Exception {
		String token = UUID.randomUUID().toString();
		String data = new JSONObject().put("orderId", UUID.randomUUID().toString()).put("packageName", packageName)
				.put("productId", productId).put("purchaseTime", System.currentTimeMillis()).put("purchaseState", 0)
				.put("purchaseToken", token).toString();
		if (storeKey == null) {
			// The key is new for each instance, so these signatures fail against an app's Play
			// public key, unlike Play's own.
			storeKey = KeyPairGenerator.getInstance("RSA").generateKeyPair();
		}
		Signature signer = Signature.getInstance("SHA1withRSA");
		signer.initSign(storeKey.getPrivate());
		signer.update(data.getBytes("UTF-8"));
		owned.put(productId, data);
		tokens.put(productId, token);
		signatures.put(productId, Base64.encodeToString(signer.sign(), Base64.NO_WRAP));
	}

	@Override
	public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
		ArrayList<String> details = new ArrayList<>();
		for (String id : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
			if (catalogue.containsKey(id)) {
				details.add(catalogue.get(id).toString());
			}
		}
		Bundle response = response(RESULT_OK);
		response.putStringArrayList("DETAILS_LIST", details);
		return response;
	}

	@Override
	public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
		if (!catalogue.containsKey(sku)) {
			return response(RESULT_ITEM_UNAVAILABLE);
		}
		if (owned.containsKey(sku)) {
			return response(RESULT_ITEM_ALREADY_OWNED);
		}
		Intent flow = new Intent(context, BuyFlowActivity.class).putExtra("productId", sku);
		Bundle response = response(RESULT_OK);
		response.putParcelable("BUY_INTENT", PendingIntent.getActivity(context, 0, flow, PendingIntent.FLAG_IMMUTABLE));
		return response;
	}

	@Override
	public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
		Bundle response = response(RESULT_OK);
		response.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", new ArrayList<>(owned.keySet()));
		response.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<>(owned.values()));
		response.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", new ArrayList<>(signatures.values()));
		return response;
	}

	@Override
	public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
		for (String productId : owned.keySet()) {
			if (tokens.get(productId).equals(purchaseToken)) {
				owned.remove(productId);
				signatures.remove(productId);
				tokens.remove(productId);
				return RESULT_OK;
			}
		}
		return RESULT_ITEM_NOT_OWNED;
	}

	private static Bundle response(int code) {
		Bundle bundle = new Bundle();
		bundle.putInt("RESPONSE_CODE", code);
		return bundle;
	}

	/** The store's buy screen: it takes no payment, so the flow ends as cancelled by the user. */
	public static class BuyFlowActivity extends Activity {
		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			setResult(RESULT_CANCELED, new Intent().putExtra("RESPONSE_CODE", RESULT_USER_CANCELED));
			finish();
		}
	}
}
