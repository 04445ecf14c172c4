package com.renralia.plugin.notification;

import android.app.IntentService;
import android.content.Intent;

/**
 * Shows a received push message. The push host starts this service with the message as the
 * intent's extras, under the same keys as a local push, so it is shown the same way.
 *
 * @see BaseAlertReceiver
 */
public class BaseGCMIntentService extends IntentService {
	private static final String TAG = "GCMIntentService";

	public BaseGCMIntentService() {
		// TAG also names the service's worker thread.
		super(TAG);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// Runs on the IntentService worker thread, not the main thread.
		new BaseAlertReceiver().onReceive(this, intent);
	}
}
