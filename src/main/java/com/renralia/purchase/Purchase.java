/*
 * Wraps the in-app billing service (API version 3) in a single shared manager that an app
 * initialises once with an activity and then calls for product details, ownership checks,
 * purchases and consumption. Each public request binds the service through connectService, does
 * its work in the connection callback, unbinds through disconnectService and reports to the
 * listener. Only one binding may be open at a time, and mIsConnecting guards it. startPurchase
 * leaves its binding open when it launches PurchaseActivity, so startPurchaseFromPurchaseActivity
 * and catchActivityResult run on that same binding. Every failure goes through returnError, which
 * unbinds, notifies the listener and shows a message read from a bundled JSON asset.
 */
package com.renralia.purchase;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class Purchase {

	/**
	 * Created on the first sharedManager call and returned to every later caller, so the fields
	 * below describe the one binding in flight.
	 */
	private static Purchase sPurchaseInstance = null;

	private final boolean mDebugLog = false;
	private final String mDebugTag = "Purchase";

	/**
	 * May stay null; every callback site checks it before calling, so results are then dropped
	 * silently.
	 */
	public PurchaseListener listener;

	/**
	 * catchActivityResult matches this against the request code of the buy intent launched in
	 * startPurchaseFromPurchaseActivity.
	 */
	private static final int PURCHASE_REQUEST_CODE_PAYMENT = 12345;
	/**
	 * Codes are also message keys: returnError looks up String.valueOf(code), so code 102 reads
	 * the key "102" from the message asset.
	 */
	public static final int PURCHASE_ERROR_NETWORK = 0;
	public static final int PURCHASE_ERROR_UNKNOWN = 1;
	public static final int PURCHASE_ERROR_INIT = 100;
	public static final int PURCHASE_ERROR_INPUT = 101;
	public static final int PURCHASE_ERROR_DOUBLE_REQUEST = 102;
	public static final int PURCHASE_ERROR_PAYMENT_CANCELLED = 3;	

	/**
	 * True from the start of connectService until disconnectService; while set, a new request
	 * fails with PURCHASE_ERROR_DOUBLE_REQUEST.
	 */
	private boolean mIsConnecting;
	private boolean mIsInit;
	private Context mContext;
	private IInAppBillingService mBillingService;
	private ServiceConnection mServiceConnection;
	/**
	 * Activity of the request that opened the binding; it supplies the context used to unbind and
	 * the target for alerts in paths that receive no activity.
	 */
	private Activity mServiceRequestActivity;
	/**
	 * Fixed by the first successful initPurchase; gates both the spinner and the confirm alerts.
	 */
	private boolean mShowAlert;

	private static final String PURCHASE_MESSAGE_FILE = "purchase_message_aos.json";
	private static final String PURCHASE_PURCHASED_MESSAGE_KEY = "PURCHASED";
	private static final String PURCHASE_CONNECTING_MESSAGE_KEY = "CONNECTING";
	private static final String PURCHASE_CONFIRM_BUTTON_KEY = "BUTTON";

	/**
	 * Spinner shown while a binding is open, dismissed by disconnectService.
	 */
	private ProgressDialog blockerAlert = null;

	/**
	 * getProductsListener receives a JSON object keyed by productId, each value holding price,
	 * description and title; checkPurchasedListener receives an object mapping each requested id
	 * to a boolean.
	 */
	public interface PurchaseListener {
		abstract void getProductsListener(String jsonString);
		abstract void checkPurchasedListener(String jsonString);
		abstract void purchasedListener(String itemId, String purchaseData, String signature, boolean isRestore);
		abstract void failedListener(int errorCode);
	}

	private Purchase() {}

	public static Purchase sharedManager() {
		if (sPurchaseInstance == null) {
			sPurchaseInstance = new Purchase();
		}
		return sPurchaseInstance;
	}

	/**
	 * Only the first call with a non-null activity takes effect; later calls cannot change
	 * showAlert. The application context is kept, not the activity.
	 */
	public void initPurchase(Activity activity, boolean showAlert) {
		if (activity == null) {
			Log.d("PURCHASE_ERROR", "initPurchase:Activity is null");
			return;
		}
		if (mIsInit == false) {
			mContext = activity.getApplicationContext();
			mIsInit = true;
			mIsConnecting = false;
			mShowAlert = showAlert;
		}
	}

	/**
	 * Binds, fetches SKU details for productIds and reports them, e.g.
	 * {"p1":{"price":...,"description":...,"title":...}}. A non-zero response code or an exception
	 * goes to returnError, which also unbinds.
	 */
	public void getProducts(final ArrayList<String> productIds, final Activity activity) {
		logDebug("getProducts");

		if (mIsInit == false) {
			returnError(PURCHASE_ERROR_INIT, activity);
			return;
		}

		connectService(new ServiceConnectionListener() {

			public void stateListener(boolean isConnected) {

				// false arrives only for refused requests or a lost service, and both paths have
				// already reported an error, so nothing more is done here.
				if (isConnected) {

					JSONObject jsonResponse = new JSONObject();

					try {

						Bundle inputBundle = new Bundle();
						inputBundle.putStringArrayList("ITEM_ID_LIST", productIds);

						// The version number 3 and the "inapp" type select one-time in-app
						// products.
						Bundle skuResponseBundle = mBillingService.getSkuDetails(3, mContext.getPackageName(), "inapp", inputBundle);
						int skuResponseCode = skuResponseBundle.getInt("RESPONSE_CODE");

						if (skuResponseCode == 0) {
							ArrayList<String> detailsList = skuResponseBundle.getStringArrayList("DETAILS_LIST");
							for (String inAppProductsJson : detailsList) {
								JSONObject object = new JSONObject(inAppProductsJson);
								JSONObject jsonOneData = new JSONObject();
								jsonOneData.put("price", object.getString("price"));
								jsonOneData.put("description", object.getString("description"));
								jsonOneData.put("title", object.getString("title"));
								jsonResponse.put(object.getString("productId"), jsonOneData);
							}
						} else {
							returnError(PURCHASE_ERROR_NETWORK, activity);
							return;
						}
					} catch (RemoteException | JSONException e) {
						returnError(PURCHASE_ERROR_NETWORK, activity);
						return;
					}

					// Unbinding before the callback clears mIsConnecting, so the listener can
					// start another request without a double-request error.
					disconnectService();

					if (listener != null) {
						listener.getProductsListener(jsonResponse.toString());
					}
				}
			}

		}, activity);

	}

	/**
	 * Maps every requested id to whether it is owned. If the response code is non-zero or the item
	 * list is absent, the empty object "{}" is still delivered as a result.
	 */
	public void checkPurchased(final ArrayList<String> productIds, final Activity activity) {
		logDebug("checkPurchased");

		if (mIsInit == false) {
			returnError(PURCHASE_ERROR_INIT, activity);
			return;
		}

		connectService(new ServiceConnectionListener() {

			public void stateListener(boolean isConnected) {

				if (isConnected) {
					JSONObject jsonResponse = new JSONObject();
					try {
						// The null continuation token reads the first batch of owned items the
						// service returns.
						Bundle skuResponseBundle = mBillingService.getPurchases(3, mContext.getPackageName(), "inapp", null);
						int skuResponseCode = skuResponseBundle.getInt("RESPONSE_CODE");

						if (skuResponseCode == 0 && skuResponseBundle.containsKey("INAPP_PURCHASE_ITEM_LIST")) {

							ArrayList<String> purchasedProductIds = skuResponseBundle.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");

							// Example: requested [a, b] with owned [b] yields
							// {"a":false,"b":true}.
							for (String id : productIds) {
								boolean isExist = false;

								for (String purchasedId : purchasedProductIds) {
									if (id.equals(purchasedId)) {
										isExist = true;
										break;
									}
								}

								jsonResponse.put(id, isExist);
							}
						}

					} catch (RemoteException e) {
						returnError(PURCHASE_ERROR_NETWORK, activity);
						return;
					} catch (JSONException e) {
						// Here a JSON failure is reported as PURCHASE_ERROR_INPUT, whereas
						// getProducts reports it as PURCHASE_ERROR_NETWORK.
						returnError(PURCHASE_ERROR_INPUT, activity);
						return;
					}

					disconnectService();
					if (listener != null) {
						listener.checkPurchasedListener(jsonResponse.toString());
					}
				}
			}

		}, activity);

	}

	/**
	 * If the product is already owned, it is reported at once through responsePurchased with
	 * isRestore true, which unbinds. Otherwise PurchaseActivity is started with the productId and
	 * uniqueId extras.
	 */
	public void startPurchase(final String productId, final String uniqueId, final Activity activity) {
		logDebug("startPurchase");

		if (mIsInit == false) {
			returnError(PURCHASE_ERROR_INIT, activity);
			return;
		}

		connectService(new ServiceConnectionListener() {

			public void stateListener(boolean isConnected) {

				if (isConnected) {	

					boolean isRestoreBilling = false;
					try {
						Bundle skuResponseBundle = mBillingService.getPurchases(3, mContext.getPackageName(), "inapp", null);
						int skuResponseCode = skuResponseBundle.getInt("RESPONSE_CODE");
						if (skuResponseCode == 0 && skuResponseBundle.containsKey("INAPP_PURCHASE_ITEM_LIST")) {

							ArrayList<String> purchasedProductIds = skuResponseBundle.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
							// The three lists are parallel: index i in each describes the same
							// owned purchase.
							ArrayList<String> purchasedPurchaseDatas = skuResponseBundle.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
							ArrayList<String> purchasedSignatures = skuResponseBundle.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");

							for(int i =0; i < purchasedProductIds.size(); i++){
								if(productId.equals(purchasedProductIds.get(i))){
									isRestoreBilling = true;
									responsePurchased(purchasedPurchaseDatas.get(i), purchasedSignatures.get(i), isRestoreBilling, activity);
									break;
								}
							}
						}
					} catch (RemoteException e) {
						returnError(PURCHASE_ERROR_NETWORK, activity);
						return;
					}

					// The binding is not released on this path, because
					// startPurchaseFromPurchaseActivity needs mIsConnecting and mBillingService
					// still set.
					if(!isRestoreBilling){
						Intent intent = new Intent(mContext, PurchaseActivity.class);
						intent.putExtra("productId", productId);
						intent.putExtra("uniqueId", uniqueId);
						activity.startActivity(intent);
					}
				}
			}
		}, activity);
	}

	/**
	 * Does nothing for non-consumables. For consumables it finds the owned purchase data for
	 * productId and consumes it by its purchaseToken. Failures are only logged and never reach the
	 * listener.
	 */
	public void finishPurchase(final String productId, boolean isConsumable, final Activity activity) {
		logDebug("finishPurchase");

		if (mIsInit == false) {
			returnError(PURCHASE_ERROR_INIT, activity);
			return;
		}

		if(isConsumable){
			connectService(new ServiceConnectionListener() {

				public void stateListener(boolean isConnected) {

					if (isConnected) {

						try {

							String purchaseData ="";

							Bundle skuResponseBundle = mBillingService.getPurchases(3, mContext.getPackageName(), "inapp", null);
							int skuResponseCode = skuResponseBundle.getInt("RESPONSE_CODE");
							if (skuResponseCode == 0 && skuResponseBundle.containsKey("INAPP_PURCHASE_ITEM_LIST")) {
								ArrayList<String> purchasedProductIds = skuResponseBundle.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
								ArrayList<String> purchasedPurchaseDatas = skuResponseBundle.getStringArrayList("INAPP_PURCHASE_DATA_LIST");

								for(String purchasedId : purchasedProductIds){
									if(productId.equals(purchasedId)){
										// indexOf returns the first index holding this id, which
										// is the position the loop matched, so the data comes from
										// the same purchase.
										purchaseData = purchasedPurchaseDatas.get(purchasedProductIds.indexOf(purchasedId));
										break;
									}
								}
							}

							// An unowned product leaves purchaseData empty; the code logs it and
							// unbinds without any consume call.
							if(purchaseData==null || purchaseData.length() == 0){
								Log.d("PURCHASE_ERROR", String.valueOf(PURCHASE_ERROR_INPUT));
								disconnectService();
								return;
							}

							JSONObject jsonPurchaseData = new JSONObject(purchaseData);
							// The value passed to consumePurchase is the purchaseToken field of
							// the purchase JSON, or "" if that field is missing.
							String signature = jsonPurchaseData.optString("purchaseToken");

							mBillingService.consumePurchase(3, mContext.getPackageName(), signature);

						} catch (RemoteException e) {
							Log.d("PURCHASE_ERROR", String.valueOf(PURCHASE_ERROR_NETWORK));
						}catch (JSONException e) {
							Log.d("PURCHASE_ERROR", String.valueOf(PURCHASE_ERROR_NETWORK));
						}

						disconnectService();
					}
				}
			}, activity);
		}
	}


	/**
	 * Requires the binding opened by startPurchase. It requests a buy intent, with uniqueId as the
	 * developer payload, and launches it so the outcome returns to catchActivityResult. It returns
	 * true only when the launch succeeded; errors go to the activity that opened the binding.
	 */
	public boolean startPurchaseFromPurchaseActivity(String productId, String uniqueId, PurchaseActivity purchaseActivity){
		logDebug("startPurchaseFromPurchaseActivity");
		boolean isBeginsBilling = false;

		if (!mIsConnecting) {
			Log.d("PURCHASE_ERROR", "startPurchaseFromPurchaseActivity disconnectedService");
			return false;
		}

		try {
			Bundle backBundle = mBillingService.getBuyIntent(3, mContext.getPackageName(), productId, "inapp", uniqueId);
			int response = backBundle.getInt("RESPONSE_CODE");
			if(response == 0){
				PendingIntent pendingIntent = backBundle.getParcelable("BUY_INTENT");
				purchaseActivity.startIntentSenderForResult(pendingIntent.getIntentSender(), PURCHASE_REQUEST_CODE_PAYMENT, new Intent(),
						Integer.valueOf(0), Integer.valueOf(0), Integer.valueOf(0));
				isBeginsBilling = true;
			}
			else {
				returnError(PURCHASE_ERROR_NETWORK, mServiceRequestActivity);
			}
		} catch (RemoteException | IntentSender.SendIntentException e) {
			returnError(PURCHASE_ERROR_NETWORK, mServiceRequestActivity);
		}

		return isBeginsBilling;
	}

	/**
	 * Returns true for the payment request code whatever the outcome, so callers can tell the
	 * result was handled here. A null intent gives PURCHASE_ERROR_UNKNOWN, missing or empty data
	 * or signature gives PURCHASE_ERROR_PAYMENT_CANCELLED, and anything else is a new purchase.
	 */
	public boolean catchActivityResult(int requestCode, int resultCode, Intent data) {
		logDebug("catchActivityResult");
		boolean isCatched = false;
		if(PURCHASE_REQUEST_CODE_PAYMENT == requestCode){
			isCatched =true;
			if(data != null){
				String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
				String signature = data.getStringExtra("INAPP_DATA_SIGNATURE");
				if(purchaseData == null || signature == null || purchaseData.length()==0 || signature.length()==0){
					returnError(PURCHASE_ERROR_PAYMENT_CANCELLED, mServiceRequestActivity);
				}
				else {
					// mServiceRequestActivity is read as an argument before responsePurchased
					// unbinds and clears it, so the confirm alert still has an activity.
					responsePurchased(purchaseData, signature, false, mServiceRequestActivity);
				}
			}
			else {
				returnError(PURCHASE_ERROR_UNKNOWN, mServiceRequestActivity);
			}
		}
		return isCatched;
	}

	/**
	 * Routes an externally detected error through returnError, which also releases the binding.
	 */
	public void catchActivityError(int errorCode) {
		logDebug("catchActivityError");
		returnError(errorCode, mServiceRequestActivity);
	}

	/**
	 * stateListener(true) fires once the service is bound; false signals a refused request or a
	 * lost connection.
	 */
	private interface ServiceConnectionListener {
		abstract void stateListener(boolean isConnected);
	}

	/**
	 * Refuses the request if initPurchase has not run or a binding is already open. Otherwise it
	 * marks the manager connecting before binding, so a second request arriving during the bind is
	 * refused. It then shows the connecting spinner.
	 */
	private void connectService(final ServiceConnectionListener serviceConnectionListener, final Activity activity) {
		logDebug("connectService");

		if (mIsInit == false) {
			serviceConnectionListener.stateListener(false);
			returnError(PURCHASE_ERROR_INIT, activity);
			return;
		}

		if (mIsConnecting) {
			serviceConnectionListener.stateListener(false);
			// returnError skips disconnectService for this code, so the binding already in flight
			// is left intact.
			returnError(PURCHASE_ERROR_DOUBLE_REQUEST, activity);
			return;
		}

		mIsConnecting = true;
		mServiceConnection = new ServiceConnection() {
			public void onServiceConnected(ComponentName name, IBinder service) {
				logDebug("onServiceConnected");
				mBillingService = IInAppBillingService.Stub.asInterface(service);
				serviceConnectionListener.stateListener(true);
			}

			public void onServiceDisconnected(ComponentName name) {
				logDebug("onServiceDisconnected");
				// returnError unbinds and clears state before the listener is told false.
				returnError(PURCHASE_ERROR_NETWORK, activity);
				serviceConnectionListener.stateListener(false);
			}
		};

		mServiceRequestActivity = activity;

		// setPackage makes the intent explicit, which service binding requires on current Android
		// versions.
		Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
		serviceIntent.setPackage("com.android.vending");
		// The binding is made on the application context, and disconnectService unbinds through
		// the same context.
		mServiceRequestActivity.getApplicationContext().bindService(serviceIntent, mServiceConnection, Context.BIND_AUTO_CREATE);

		String purchaseConnectingMessage = getPurchaseMessage(PURCHASE_CONNECTING_MESSAGE_KEY);
		enableBlockerAlert(purchaseConnectingMessage, mServiceRequestActivity);

	}

	/**
	 * Acts only while a connection object exists, so a repeated call, for example from returnError
	 * after responsePurchased, has no effect. mServiceRequestActivity is cleared last because
	 * unbinding uses it.
	 */
	public void disconnectService() {
		logDebug("disconnectService");

		if (mServiceConnection != null) {
			mServiceRequestActivity.getApplicationContext().unbindService(mServiceConnection);
			mServiceConnection = null;
			mBillingService = null;
			mIsConnecting = false;

			disableBlockerAlert();
			mServiceRequestActivity = null;
		}
	}

	/**
	 * Unbinds first, then reads productId from the purchase JSON (optString gives "" if absent),
	 * notifies the listener and shows the PURCHASED message, or "FINISH" if none is configured.
	 * Malformed purchase JSON is reported as PURCHASE_ERROR_NETWORK.
	 */
	private void responsePurchased(String purchaseData, String signature, boolean isRestore, Activity activity) {
		disconnectService();
		try {
			JSONObject jsonPurchaseData = new JSONObject(purchaseData);
			String productId = jsonPurchaseData.optString("productId");

			if (listener != null) {
				listener.purchasedListener(productId, purchaseData, signature, isRestore);
			}

			String purchaseMessage = getPurchaseMessage(PURCHASE_PURCHASED_MESSAGE_KEY);
			if (purchaseMessage.length() <= 0) {
				purchaseMessage = "FINISH";
			}

			showConfirmAlert("", purchaseMessage, activity);

		} catch (JSONException e) {
			returnError(PURCHASE_ERROR_NETWORK, activity);
		}
	}

	/**
	 * Example: code 3 reads the message key "3"; if it is missing or the asset is unreadable, the
	 * alert says "ERROR".
	 */
	private void returnError(int errorCode, Activity activity) {
		if (errorCode != PURCHASE_ERROR_DOUBLE_REQUEST) {
			disconnectService();
		}

		if (listener != null) {
			listener.failedListener(errorCode);
		}

		String purchaseMessage = getPurchaseMessage(String.valueOf(errorCode));
		if (purchaseMessage.length() <= 0) {
			purchaseMessage = "ERROR";
		}

		showConfirmAlert("", purchaseMessage, activity);
	}

	/**
	 * The spinner is not cancelable, so the user waits until disconnectService dismisses it.
	 */
	private void enableBlockerAlert(String message, Activity activity) {

		if (mShowAlert == true) {

			if (activity == null) {
				Log.d("PURCHASE_ERROR", "enableBlockerAlert:Activity is null");
				return;
			}
			blockerAlert = new ProgressDialog(activity);
			blockerAlert.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			blockerAlert.setMessage(message);
			blockerAlert.setCancelable(false);
			blockerAlert.show();
		}
	}

	private void disableBlockerAlert() {
		if (blockerAlert != null) {
			blockerAlert.cancel();
			blockerAlert = null;
		}
	}

	/**
	 * The button label comes from the "BUTTON" key, or "OK" if none; the positive button has no
	 * handler and only closes the dialog.
	 */
	private void showConfirmAlert(String title, String message, Activity activity) {

		if (mShowAlert == true) {
			if (activity == null) {
				Log.d("PURCHASE_ERROR", "showConfirmAlert:Activity is null");
				return;
			}
			String button = getPurchaseMessage(PURCHASE_CONFIRM_BUTTON_KEY);
			if (button.length() <= 0) {
				button = "OK";
			}

			// Alertの表示
			AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity);
			alertDialogBuilder.setTitle(title).setMessage(message).setPositiveButton(button, null).setCancelable(false);

			AlertDialog alertDialog = alertDialogBuilder.create();
			alertDialog.show();
		}
	}

	/**
	 * Reads and parses the whole asset on every call, joining lines without newlines. A missing
	 * key makes getString throw, which is logged, and "" is returned; callers treat "" as "use the
	 * fallback".
	 */
	private String getPurchaseMessage(String key){

		String returnString = "";
		String messageJsonString = "";
		InputStream stream = null;
		BufferedReader reader = null;

		// Before initPurchase there is no context to read the messages from.
		if (mContext == null) {
			return returnString;
		}

		try {
			stream = mContext.getAssets().open(PURCHASE_MESSAGE_FILE);
			reader = new BufferedReader(new InputStreamReader(stream));

			while(true) {
				String lineString = reader.readLine();
				if (lineString == null) break;
				messageJsonString += lineString;
			}

			JSONObject messageJson = new JSONObject(messageJsonString);
			returnString = messageJson.getString(key);

		} catch (IOException e) {
			Log.d("PURCHASE_ERROR", "purchase_message_aos.json Read Error");
		} catch (JSONException e) {
			Log.d("PURCHASE_ERROR", "purchase_message_aos.json Format Error KEY:" + key);
		} finally {
			if (stream != null) {
				try {
					stream.close();
				} catch (IOException e2) {
				}
			}
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException e2) {
				}
			}
		}
		return returnString;
	}

	/**
	 * Writes to the log only when mDebugLog is true.
	 */
	private void logDebug(String message) {
		if ( mDebugLog ) {
			Log.d(mDebugTag, message);
		}
	}

}
