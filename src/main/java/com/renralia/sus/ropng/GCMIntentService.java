/*
 * Declares this package's GCM intent service, inheriting all behavior from BaseGCMIntentService.
 */
package com.renralia.sus.ropng;

import com.renralia.plugin.notification.BaseGCMIntentService;

public class GCMIntentService extends BaseGCMIntentService {
}
