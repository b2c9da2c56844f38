/*
 * Debug logger of the uSDK modules. The engine hands in its own logger's pointer; in this plainest form the
 * messages go to the Android log under the "usdk" tag, only when debug logging is on and until shutdown().
 */
package com.king.usdk.logger;

import android.util.Log;

public class Logger {
    private static final String TAG = "usdk";

    private final boolean mDebugLog;
    private volatile boolean mShutdown;

    public Logger(long loggerNativePointer, boolean debugLog) {
        mDebugLog = debugLog;
    }

    public void d(String message) {
        if (mDebugLog && !mShutdown) {
            Log.d(TAG, message);
        }
    }

    public void shutdown() {
        mShutdown = true;
    }
}
