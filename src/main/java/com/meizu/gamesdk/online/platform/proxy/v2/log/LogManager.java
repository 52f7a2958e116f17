/*
 * Writes SDK events as info lines to the platform log under one tag.
 */
package com.meizu.gamesdk.online.platform.proxy.v2.log;

import android.content.Context;
import android.util.Log;

/** Writes the SDK's events (1 init, 6 logout, ...) to the log. */
public class LogManager {
    private static final String TAG = "MzGameLog";
    private static LogManager sInstance;

    private LogManager() {
    }

    /**
     * Creates one shared instance on first use; being synchronized, concurrent first calls still
     * make only one. The context is not used.
     */
    public static synchronized LogManager getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new LogManager();
        }
        return sInstance;
    }

    public void logEvent(String pkg, String appKey, String appId, int event) {
        // Each event becomes one line holding all four values.
        Log.i(TAG, "event=" + event + " pkg=" + pkg + " appid=" + appId + " appkey=" + appKey);
    }
}
