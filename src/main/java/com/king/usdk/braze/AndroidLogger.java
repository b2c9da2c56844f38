package com.king.usdk.braze;

import android.util.Log;

/**
 * Static logging helpers for the Braze module, written to Android's log.
 */
public final class AndroidLogger {

    private AndroidLogger() {
    }

    public static void w(String tag, String message) {
        Log.w(tag, message);
    }
}
