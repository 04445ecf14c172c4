package com.renralia.vg.integrity;

import android.app.Activity;
import android.os.AsyncTask;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * storeResult is called from onPostExecute, on the main thread.
 */
public abstract class GuardBase {
	protected abstract void storeResult(Activity activity, CheckResult r);

	protected void deleteFile(String root, String name)
	{
		// root must end with a separator. A failed delete goes unreported.
		new File(root + name).delete();
	}

	/**
	 * The network check. Fetches the gzipped lists z, y and k from tamperUrl + name into the files
	 * folder under those names, runs the TamperDetector checks on them and stores the result.
	 */
	protected class CheckTask extends AsyncTask<Void, Void, CheckResult> {
		private final Activity activity;
		private final String tamperUrl;

		public CheckTask(Activity activity, String tamperUrl)
		{
			this.activity = activity;
			this.tamperUrl = tamperUrl;
		}

		@Override
		protected CheckResult doInBackground(Void... unuse)
		{
			// The trailing "/" is needed because the list names are appended directly.
			String root = activity.getFilesDir().getAbsolutePath() + "/";
			for (String name : new String[] { "z", "y", "k" }) {
				// One failed fetch does not stop the other lists.
				fetch(tamperUrl + name, root + name);
			}
			// Runs only after all three fetches have ended, with or without a file.
			return new ListExtractor().check(activity);
		}

		@Override
		protected void onPostExecute(CheckResult r)
		{
			storeResult(activity, r);
		}

		// A list that can't be fetched leaves no file, and the check then skips it.
		private void fetch(String url, String path)
		{
			try
			{
				HttpURLConnection connection = (HttpURLConnection)new URL(url).openConnection();
				// The file is opened only after the response stream opens, so a request that fails
				// (a 404 throws here) creates no file.
				try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(path))
				{
					byte[] buffer = new byte[256];
					int size;
					while ((size = in.read(buffer)) != -1) {
						out.write(buffer, 0, size);
					}
				}
				finally
				{
					connection.disconnect();
				}
			}
			catch (IOException ignore) {}
		}
	}

	/**
	 * Unpacks a fetched list from the files folder, where AssetExtractor unpacks the asset.
	 */
	private static class ListExtractor extends AssetExtractor {
		@Override
		protected void extractFile(Activity activity, String name, String destPath)
		{
			try
			{
				// A list with no fetched file throws here and is skipped.
				gunzipTo(new FileInputStream(getFilesPath(activity) + "/" + name), destPath);
			}
			catch (IOException ignore) {}
		}
	}
}
