/*
 * Bridges Unity script calls to the shared Purchase manager and sends each result back to Unity as
 * a JSON string through UnitySendMessage to one fixed game object. The constructor installs a
 * listener on the singleton manager. The request methods take the current Unity activity, parse
 * JSON id arrays and forward the work on the UI thread. Each callback wraps its payload in a
 * JSONObject under a fixed key and targets a per-result method name. Failures from the manager and
 * local parse errors both go through returnFailed.
 */
package com.renralia.purchase.unity;

import android.app.Activity;

import com.unity3d.player.UnityPlayer;
import com.renralia.purchase.Purchase;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PurchasePlugin {

	public PurchasePlugin() {
		// Assigning the field on the shared manager replaces any earlier listener, so the most
		// recently constructed plugin receives every callback.
		Purchase.sharedManager().listener = new Purchase.PurchaseListener() {
			
			@Override
			public void getProductsListener(String products) {
				//返り値用JSONObject生成
				JSONObject responseObject = new JSONObject();
				// If products is not valid JSON object text, an empty "{}" is still sent, so the
				// Unity side must handle a missing "products" key.
				try {
					//products -> JSONObject変換部分
					JSONObject productsJson = new JSONObject(products);
					
					//返り値用JSONObjectにセット
					responseObject.put("products", productsJson);
				} catch(JSONException e) {
					//JSONObject変換エラーの場合はresponseObjectにセットせず終了
				}
				
				UnityPlayer.UnitySendMessage(CALLBACK_OBJECT, CALLBACK_METHOD_GETPRODUCTS, responseObject.toString());
			}
			
			@Override
			public void checkPurchasedListener(String results) {
				//返り値用JSONObject生成
				JSONObject responseObject = new JSONObject();
				// Same fallback as above: unparsable results still produce a callback carrying
				// "{}".
				try {
					//results -> JSONObject変換部分
					JSONObject resultsJson = new JSONObject(results);
					
					//返り値用JSONObjectにセット
					responseObject.put("results", resultsJson);
				} catch(JSONException e) {
					//JSONObject変換エラーの場合はresponseObjectにセットせず終了
				}
				
				UnityPlayer.UnitySendMessage(CALLBACK_OBJECT, CALLBACK_METHOD_CHECKPURCHASED, responseObject.toString());
			}
			
			@Override
			public void purchasedListener(String productId, String purchaseData, String dataSignature, boolean restore) {
				//返り値用JSONObject生成
				JSONObject responseObject = new JSONObject();

				try {
					//返り値用JSONObjectにセット
					responseObject.put("productId", productId);
					responseObject.put("purchaseData", purchaseData);
					responseObject.put("dataSignature", dataSignature);
					// restore goes out as a JSON boolean, not a string, alongside the three string
					// fields.
					responseObject.put("restore", restore);
				} catch(JSONException e) {
					//JSONObjectセットのエラーの場合は特になし
				}

				UnityPlayer.UnitySendMessage(CALLBACK_OBJECT, CALLBACK_METHOD_PURCHASED, responseObject.toString());
			}
			
			@Override
			public void failedListener(int errorCode) {
				// Manager failures and local parse failures share this one channel, so Unity sees
				// both only as an errorCode.
				returnFailed(errorCode);
			}
		};
	}
	
	/**
	 * Unlike the other requests, this call runs on the caller's thread rather than being posted to
	 * the UI thread.
	 */
	public void initPurchase() {
		//現在の実行環境（アクティビティ）取得
    	final Activity activity = UnityPlayer.currentActivity;
		Purchase.sharedManager().initPurchase(activity, true);
	}
	
	/**
	 * productIds must be a JSON array text, e.g. "[\"a\",\"b\"]" becomes the list [a, b];
	 * malformed text sends errorCode 101 and the manager is never called.
	 */
	public void getProducts(final String productIds) {
		//現在の実行環境（アクティビティ）取得
    	final Activity activity = UnityPlayer.currentActivity;
    	
    	//UIスレッドで処理を実行している
        activity.runOnUiThread(new Runnable()
        {
        	public void run() {
        		ArrayList<String> productIdsArr = new ArrayList<String>();

        		try {
        			JSONArray productsJson = new JSONArray(productIds);
        			for (int i=0; i<productsJson.length(); i++) {
        				productIdsArr.add(productsJson.getString(i));
        			}
        		} catch(JSONException e) {
        			//JSONObject変換エラーの場合
        			returnFailed(101);//Purchase.java参照
        			return;
        		}

        		Purchase.sharedManager().getProducts(productIdsArr, activity);
        	}
        });
	}
	
	/**
	 * Parses ids exactly as getProducts does, with the same 101 failure path, then asks the
	 * manager for purchase state.
	 */
	public void checkPurchased(final String productIds) {
		//現在の実行環境（アクティビティ）取得
    	final Activity activity = UnityPlayer.currentActivity;
    	
    	//UIスレッドで処理を実行している
        activity.runOnUiThread(new Runnable()
        {
        	public void run() {
        		ArrayList<String> productIdsArr = new ArrayList<String>();

        		try {
        			JSONArray productsJson = new JSONArray(productIds);
        			for (int i=0; i<productsJson.length(); i++) {
        				productIdsArr.add(productsJson.getString(i));
        			}
        		} catch(JSONException e) {
        			//JSONObject変換エラーの場合
        			returnFailed(101);//Purchase.java参照
        			return;
        		}
        		
        		Purchase.sharedManager().checkPurchased(productIdsArr, activity);
        	}
        });
	}
	
	/**
	 * The activity is captured when the call is made and used later on the UI thread; both ids are
	 * passed through unchanged.
	 */
	public void startPurchase(final String productId, final String uniqueId) {
		//現在の実行環境（アクティビティ）取得
    	final Activity activity = UnityPlayer.currentActivity;
    	
    	//UIスレッドで処理を実行している
        activity.runOnUiThread(new Runnable()
        {
        	public void run() {
        		Purchase.sharedManager().startPurchase(productId, uniqueId, activity);
        	}
        });
	}
	
	/**
	 * Posts to the UI thread like startPurchase, passing the consumable flag through unchanged.
	 */
	public void finishPurchase(final String productId, final boolean consumable) {
		//現在の実行環境（アクティビティ）取得
    	final Activity activity = UnityPlayer.currentActivity;
    	
    	//UIスレッドで処理を実行している
        activity.runOnUiThread(new Runnable()
        {
        	public void run() {
        		Purchase.sharedManager().finishPurchase(productId, consumable, activity);
        	}
        });
	}
	
	/**
	 * Builds a single-field payload, e.g. errorCode 101 gives {"errorCode":101}, and sends it to
	 * CallBackFailed.
	 */
	private void returnFailed(int errorCode) {
		//返り値用JSONObject生成
		JSONObject responseObject = new JSONObject();
		try {
			//返り値用JSONObjectにセット
			responseObject.put("errorCode", errorCode);
		} catch(JSONException e) {
			//JSONObjectセットのエラーの場合は特になし
		}

		UnityPlayer.UnitySendMessage(CALLBACK_OBJECT, CALLBACK_METHOD_FAILED, responseObject.toString());
	}
	
    
    /**
     * UnitySendMessage finds its target by these names, so they must match a game object and its
     * methods in the Unity scene.
     */
    private final String CALLBACK_OBJECT = "PurchaseObject";
    private final String CALLBACK_METHOD_GETPRODUCTS = "CallBackGetProducts";
    private final String CALLBACK_METHOD_CHECKPURCHASED = "CallBackCheckPurchased";
    private final String CALLBACK_METHOD_PURCHASED = "CallBackPurchased";
    private final String CALLBACK_METHOD_FAILED = "CallBackFailed";

}
