/*
 * Runs one HTTP request on an AsyncTask background thread and reports progress, the final status
 * and the body to a listener. A caller sets headers, body parameters and a timeout, then executes
 * the task. doInBackground sends the headers, writes any parameters as a form body, reads the
 * response into mResponse and turns failures into numeric codes. AsyncTask delivers progress and
 * the result through onProgressUpdate and onPostExecute on the UI thread.
 */
package com.renralia;

import android.os.AsyncTask;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

public class VHttp extends AsyncTask <Void, Float, Integer>
{
	private VHttpListener listener = null;
	private String mUrl;
	/**
	 * The default of 8000 ms applies separately to connecting and to each read.
	 */
	private int mTimeout = 8000;
	private Map<String, String> mHeaderMap;
	private Map<String, String> mParamMap;
	/**
	 * Starts empty, and every path assigns a non-null array, so finished never receives null.
	 */
	private byte[] mResponse = new byte[0];
	
	public interface VHttpListener
	{
		void progress(float progress);
        void finished(int statusCode, byte[] data);
    }

	public VHttp(String url, VHttpListener callback)
	{
		listener = callback;
		mUrl = url;
	}

	public void setTimeout(int second)
	{
		// Takes seconds and stores milliseconds, so 5 becomes 5000.
		this.mTimeout = second * 1000;
	}

    public void setHeader(String key, String value)
    {
    	if (mHeaderMap == null)
    	{
    		mHeaderMap = new HashMap<>();
		}
    	// A later value for the same key replaces the earlier one.
    	this.mHeaderMap.put(key, value);
    }

	public void setParam(String key, String value)
	{
		if (mParamMap == null)
		{
			mParamMap = new HashMap<>();
		}
		this.mParamMap.put(key, value);
    }
	
	@Override
    protected Integer doInBackground(Void... unuse)
    {
		int result = 0;
        HttpURLConnection connection = null;

        try
        {
			connection = (HttpURLConnection)new URL(mUrl).openConnection();
			connection.setConnectTimeout(this.mTimeout);
			connection.setReadTimeout(this.mTimeout);
			connection.setUseCaches(false);

			if (this.mHeaderMap != null)
			{
				for (String headerKey : this.mHeaderMap.keySet())
				{
					connection.setRequestProperty(headerKey, this.mHeaderMap.get(headerKey));
				}
				// The maps are emptied once they have been applied.
				this.mHeaderMap.clear();
				this.mHeaderMap = null;
			}

			if (this.mParamMap != null)
			{
				StringBuilder postParamBuilder = new StringBuilder();
				// Pairs are joined in HashMap iteration order and appended exactly as given, so
				// {a:1, b:2} can give "a=1&b=2" or "b=2&a=1".
				for (String paramKey : this.mParamMap.keySet())
				{
					if (postParamBuilder.length() > 0)
					{
						postParamBuilder.append("&");
					}
				    postParamBuilder.append(paramKey);
				    postParamBuilder.append("=");
				    postParamBuilder.append(this.mParamMap.get(paramKey));
				}
				this.mParamMap.clear();
				this.mParamMap = null;
				String postParamString = postParamBuilder.toString();
				byte[] postParamByte = postParamString.getBytes("UTF-8");
				// With output enabled, HttpURLConnection sends POST instead of GET. Fixed-length
				// mode sets Content-Length to the byte count.
				connection.setDoOutput(true);
				connection.setFixedLengthStreamingMode(postParamByte.length);
				OutputStream out = connection.getOutputStream();
				try
				{
					out.write(postParamByte);
					out.flush();
				}
				finally
				{
					out.close();
					out = null;
				}
			}
			
			// getContentLength returns -1 when the server sends no length, which selects the
			// chunked read below.
			int fileSize = connection.getContentLength();
			int writtenSize = 0;
			int statusCode = connection.getResponseCode();
			// An error status such as 500 comes with its body on the error stream, which is null
			// when the server sent none.
			InputStream in = (statusCode >= HttpURLConnection.HTTP_BAD_REQUEST) ? connection.getErrorStream() : connection.getInputStream();
			if (in == null)
			{
				in = new ByteArrayInputStream(new byte[0]);
			}
			if (fileSize <= 0)
			{
				ByteArrayOutputStream responseTmp = new ByteArrayOutputStream();
				byte[] buffer = new byte[1024 * 1024];
				try {
					while(true)
					{
						int len = in.read(buffer);
						if(len < 0){
							break;
						}
						responseTmp.write(buffer, 0, len);
					}
					mResponse = responseTmp.toByteArray();
				}
				finally
				{
					responseTmp.close();
					responseTmp = null;
					in.close();
					in = null;
				}
				// When the size is unknown, there is a single progress report of 1, sent after the
				// whole body is read.
				this.publishProgress(1f);
			}
			else
			{
				mResponse = new byte[fileSize];
				try
				{
					while(writtenSize < fileSize)
					{
						// The read goes straight into a buffer of the advertised size, and stops
						// once it is full, as a read of no bytes returns 0 and not -1.
						int len = in.read(this.mResponse, writtenSize, fileSize - writtenSize);
						if(len < 0){
							break;
						}
						writtenSize += len;
						// For example, 500 of 2000 bytes reports 0.25.
						this.publishProgress((float)writtenSize / fileSize);
					}
				}
				finally
				{
					in.close();
					in = null;
				}
			}
			result = statusCode;
        }
        catch (SocketTimeoutException e)
        {
			// This catch must come before the IOException catch because SocketTimeoutException is
			// a subclass. The exception message becomes the body.
			result = 408;
			if (e.getMessage() != null)
			{
				mResponse = e.getMessage().getBytes();
			}
			else
			{
				mResponse = new byte[0];
			}
        }
        catch (IOException e)
        {
			// Any other I/O failure is reported as 404.
			result = 404;
			if (e.getMessage() != null)
			{
				mResponse = e.getMessage().getBytes();
			}
			else
			{
				mResponse = new byte[0];
			}
        }
        catch (OutOfMemoryError e)
		{
			// This can come from allocating a buffer of the advertised content length.
			result = 1001;
			if (e.getMessage() != null)
			{
				mResponse = e.getMessage().getBytes();
			}
			else
			{
				mResponse = new byte[0];
			}
		}
        finally
        {
            if (connection != null)
            {
                connection.disconnect();
            }
        }
		if (result == 0)
		{
			// A result still 0 here can only come from a response code of 0, and it is reported as
			// 9999.
			result = 9999;
		}
		return result;
    }

	@Override
    protected void onProgressUpdate(Float... progress)
    {
    	if (this.listener != null)
		{
			this.listener.progress(progress[0]);
    	}
    }

    @Override
    protected void onPostExecute(Integer statusCode)
    {
    	if (this.listener != null)
		{
    		this.listener.finished(statusCode, mResponse);
    	}
    }
}
