/*
 * Runs as a started service that shows the text stored under the message extra of each start
 * intent as a long toast.
 */
package com.renralia.sus.ropng;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.widget.Toast;

public class GCMNotificationService extends Service {

    /*
     * (非 Javadoc)
     * @see android.app.Service#onBind(android.content.Intent)
     */
    @Override
    public IBinder onBind(Intent intent) {
        // Returning null refuses binding, so this service only works through startService.
        return null;
    }

    /* (非 Javadoc)
     * @see android.app.Service#onStart(android.content.Intent, int)
     */
    @Override
    public void onStart(Intent intent, int startId) {
        // The system may restart a service with a null intent.
        if (intent != null) {
        	String message = intent.getStringExtra(ParamConstant.KEY_MESSAGE);
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

}
