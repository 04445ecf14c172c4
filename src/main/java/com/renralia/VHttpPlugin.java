package com.renralia;

import android.os.AsyncTask;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Polling bridge: the caller starts a request and then reads state, progress and data later from
 * other threads.
 */
public class VHttpPlugin
{
	private volatile int mStatusCode = 0;
	private volatile float mProgress = 0f;
	private volatile byte[] mData = null;

	public void vhttpRequest(String url, int timeout, String headers, String params)
	{
		VHttp.VHttpListener callback = new VHttp.VHttpListener()
		{
			public void progress(float progress)
			{
				// The fields are written on the UI thread by the callbacks and read elsewhere, so
				// they are volatile.
				mProgress = progress;
			}

			public void finished(int statusCode, byte[] data)
			{
				// The data is set before the status, so a reader that sees the status sees the data.
			    mData = data;
				mStatusCode = statusCode;
			}

		};
		VHttp http = new VHttp(url, callback);
		http.setTimeout(timeout);
		try{
			// Headers and params must be flat JSON objects. A number or boolean value is sent as
			// its text.
			if(headers.length() > 0){
				JSONObject jsonParamObject = new JSONObject(headers);
		        Iterator<String> jsonParamKeysIt = jsonParamObject.keys();
		        while (jsonParamKeysIt.hasNext()) {
		            String jsonParamKey = jsonParamKeysIt.next();
		            http.setHeader(jsonParamKey, jsonParamObject.getString(jsonParamKey));
		        }
			}
			if(params.length() > 0){
				JSONObject jsonParamObject = new JSONObject(params);
		        Iterator<String> jsonParamKeysIt = jsonParamObject.keys();
		        while (jsonParamKeysIt.hasNext()) {
		            String jsonParamKey = jsonParamKeysIt.next();
		            http.setParam(jsonParamKey, jsonParamObject.getString(jsonParamKey));
		        }
			}
		}catch(JSONException e)
		{
			// Malformed JSON drops the request silently, and the state stays 0.
			return;
		}
		// Uses the thread pool so that several requests can run at once.
		http.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

	public int vhttpGetState()
	{
		return mStatusCode;
	}

	public float vhttpGetProgress()
	{
		return mProgress;
	}

	public byte[] vhttpGetResponse()
	{
		return mData;
	}
}
