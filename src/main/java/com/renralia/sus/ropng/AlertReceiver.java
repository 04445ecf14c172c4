/*
 * Declares this package's alert receiver, inheriting all behavior from BaseAlertReceiver.
 */
package com.renralia.sus.ropng;

import com.renralia.plugin.notification.BaseAlertReceiver;

public class AlertReceiver extends BaseAlertReceiver {
}
