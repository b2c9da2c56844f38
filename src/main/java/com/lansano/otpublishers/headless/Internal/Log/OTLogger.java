/*
 * The SDK's log calls, written to Android's log under the caller's tag.
 */
package com.lansano.otpublishers.headless.Internal.Log;

import android.util.Log;

public final class OTLogger {
    public static void log(String tag, int priority, String message) {
        Log.println(priority, tag, message);
    }

    public static void logInfo(String tag, String message) {
        log(tag, Log.INFO, message);
    }

    public static void logError(String tag, String message) {
        log(tag, Log.ERROR, message);
    }
}
