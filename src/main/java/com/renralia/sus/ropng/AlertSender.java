/*
 * Declares this package's alert sender, inheriting all behavior from BaseAlertSender.
 */
package com.renralia.sus.ropng;

import com.renralia.plugin.notification.BaseAlertSender;

public class AlertSender extends BaseAlertSender {
}
