/*
 * Stand-in for the IronSource Ad Quality SDK (an ad service, not served here). One instance per
 * process: the first initialize keeps the app key and reports success, any later one
 * reports AD_QUALITY_ALREADY_INITIALIZED; both answers reach the config's listener later, on the
 * main looper, as an SDK's would. It keeps the user id given to changeUserId.
 */
package com.ironsource.adqualitysdk.sdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

public class IronSourceAdQuality {
    private static final String TAG = "IronSourceAdQuality";
    private static final String SDK_VERSION = "1.0.0-standin";
    private static final IronSourceAdQuality sInstance = new IronSourceAdQuality();

    private String mAppKey;
    private String mUserId;

    public static IronSourceAdQuality getInstance() {
        return sInstance;
    }

    public static String getSDKVersion() {
        return SDK_VERSION;
    }

    public synchronized void initialize(Context context, String appKey, ISAdQualityConfig config) {
        final ISAdQualityInitListener listener = config.initListener;
        final boolean already = mAppKey != null;
        if (!already) {
            mAppKey = appKey;
        }
        Log.d(TAG, "initialize(" + appKey + ", testMode=" + config.testMode + "), already initialized: " + already);
        if (listener == null) {
            return;
        }
        new Handler(Looper.getMainLooper()).post(() -> {
            if (already) {
                listener.adQualitySdkInitFailed(ISAdQualityInitError.AD_QUALITY_ALREADY_INITIALIZED,
                        "already initialized with app key " + mAppKey);
            } else {
                listener.adQualitySdkInitSuccess();
            }
        });
    }

    public synchronized void changeUserId(String userId) {
        mUserId = userId;
    }

    /** The user id last given to changeUserId, or null. */
    public synchronized String getUserId() {
        return mUserId;
    }
}
