/*
 * Starts the Adjust SDK when the application process is created, using settings read from string
 * resources looked up by name. The app token is required, the environment falls back to production
 * and the log level falls back to INFO.
 */
package com.renralia.plugin.adjust;

import android.app.Application;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustConfig;
import com.adjust.sdk.LogLevel;

public class AdjustPlugin extends Application {
    @Override
    public void onCreate() {
        super.onCreate();

        // Get Adjust app token
        int appTokenId = super.getResources().getIdentifier("adjust_token", "string",
                super.getPackageName());
        // The adjust_token resource must exist: unlike the two lookups below there is no check for
        // id 0, so getString would throw.
        String appToken = super.getResources().getString(appTokenId);

        // Get Adjust ENV
        int adjustEnvId = super.getResources().getIdentifier("adjust_env", "string",
                super.getPackageName());
        String adjustEnv = AdjustConfig.ENVIRONMENT_PRODUCTION;
        // getIdentifier returns 0 when no resource of that name exists, which keeps the production
        // default.
        if (adjustEnvId != 0) {
            adjustEnv = super.getResources().getString(adjustEnvId);
        }

        // Get Adjust logLevel
        int adjustLogLevelId = super.getResources().getIdentifier("adjust_log_level", "string",
                super.getPackageName());
        LogLevel adjustLogLevel = LogLevel.INFO;
        if (adjustLogLevelId != 0) {
            String logLv = super.getResources().getString(adjustLogLevelId);
            // The match is exact and case-sensitive, so values such as "debug" or "WARN" end up as
            // INFO.
            if ("DEBUG".equals(logLv)) {
                adjustLogLevel = LogLevel.DEBUG;
            } else if ("VERBOSE".equals(logLv)) {
                adjustLogLevel = LogLevel.VERBOSE;
            } else {
                adjustLogLevel = LogLevel.INFO;
            }
        }

        AdjustConfig config = new AdjustConfig(this, appToken, adjustEnv);
        config.setLogLevel(adjustLogLevel);
        Adjust.onCreate(config);
    }
}
