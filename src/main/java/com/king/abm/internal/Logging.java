package com.king.abm.internal;

import android.util.Log;

/**
 * Breadcrumbs of the ABM code: short notes on what an adapter or provider did, written to the log.
 */
public class Logging {
    private static final String TAG = "abm_breadcrumb";

    public static void logBreadcrumb(String category, String message) {
        Log.i(TAG, category + ": " + message);
    }
}
