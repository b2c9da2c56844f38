/*
 * Bridges the AppsFlyer attribution library to a native side, which is identified by a long
 * pointer. The constructor configures the shared AppsFlyerLib instance with the dev key,
 * conversion listener, install id, extra data, debug logging, TCF collection and a partner sharing
 * filter. start() is called afterwards to send the launch. Conversion results arrive on the
 * listener, are flattened to parallel key and value string arrays, and are passed to native
 * methods. mNativeCallbackLock guards mNativePointer, so once disconnectFromNativeSide has zeroed
 * it, no callback reaches native code with the old pointer.
 */
package com.king.usdk.appsflyer;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.appsflyer.AppsFlyerConversionListener;
import com.appsflyer.AppsFlyerLib;
import com.appsflyer.attribution.AppsFlyerRequestListener;
import com.king.usdk.logger.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class AppsFlyerModule {

    private Activity mActivity;
    private Context mContext;
    private String mDevKey;
    private final Logger mLogger;
    /**
     * Zero means disconnected, and every native call checks this value while holding
     * mNativeCallbackLock.
     */
    private long mNativePointer;
    private final Lock mNativeCallbackLock = new ReentrantLock();

    public AppsFlyerModule(Activity activity, long loggerNativePointer, long nativePointer, String installId, String installRuId, boolean debugLog, String devKey) {
        mActivity = activity;
        mContext = activity.getApplicationContext();
        mLogger = new Logger(loggerNativePointer, debugLog);
        mDevKey = devKey;
        mNativePointer = nativePointer;
        // The conversion listener is registered here in init, so it is already in place when
        // start() sends the launch.
        AppsFlyerLib.getInstance().init(mDevKey, createConversionListener(), mContext);
        AppsFlyerLib.getInstance().setInstallId(installId);

        Map<String, Object> additionalData = new HashMap<>();
        additionalData.put("installRuId", installRuId);
        AppsFlyerLib.getInstance().setAdditionalData(additionalData);

        AppsFlyerLib.getInstance().setDebugLog(debugLog);
        AppsFlyerLib.getInstance().enableTCFDataCollection(true);
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(mContext);
        // If the cached IAB US Privacy string is absent, the "-1" default fails the
        // startsWith("1") test, so no sharing filter is set.
        String currentSdkCachedIabUsPrivacy = sharedPreferences.getString("IABUSPrivacy_String", "-1");
        // In version 1 of that string, the third character records opt-out of sale. For example,
        // "1YYN" has 'Y' at index 2 and filters sharing to all partners, while "1YNN" does not.
        // The length check keeps charAt(2) from running on a short value such as "1Y".
        if(currentSdkCachedIabUsPrivacy.startsWith("1") && (currentSdkCachedIabUsPrivacy.length() > 2) && (currentSdkCachedIabUsPrivacy.charAt(2) == 'Y')){
            AppsFlyerLib.getInstance().setSharingFilterForPartners("all");
        }
    }

    public void setCustomerUserId(String customerUserId) {
        AppsFlyerLib.getInstance().setCustomerUserId(customerUserId);
    }

    public void start() {
        // The launch result is only logged; neither success nor failure is passed to the native
        // side.
        AppsFlyerLib.getInstance().start(mActivity, mDevKey,
                new AppsFlyerRequestListener() {
                    @Override
                    public void onSuccess() {
                        mLogger.d("Launch sent successfully, got 200 response code from server");
                    }

                    @Override
                    public void onError(int i, String s) {
                        mLogger.d("Launch failed to be sent:\n" +
                                "Error code: " + i + "\n"
                                + "Error description: " + s);
                    }
                });
    }

    public void disconnectFromNativeSide() {
        // Taking the lock makes this wait for any native callback already running, and callbacks
        // that arrive later see zero and skip the native call.
        mNativeCallbackLock.lock();
        try {
            mNativePointer = 0;
            mLogger.shutdown();
        } finally {
            mNativeCallbackLock.unlock();
        }
    }

    private AppsFlyerConversionListener createConversionListener() {

        return new AppsFlyerConversionListener() {
            @Override
            public void onConversionDataSuccess(Map<String, Object> conversionDataObject) {
                // The map is walked once, so the keys and values lists stay index-aligned and
                // keys[i] pairs with values[i].
                Map<String, String> conversionData = normalizeConversionData(conversionDataObject);

                List<String> keys = new ArrayList<>();
                List<String> values = new ArrayList<>();
                for (Map.Entry<String, String> conversionDataEntry : conversionData.entrySet()) {
                    keys.add(conversionDataEntry.getKey());
                    values.add(conversionDataEntry.getValue());
                }
                // The arrays are built before the lock is taken, so the lock covers only the
                // pointer check and the native call.
                mNativeCallbackLock.lock();
                try {
                    if (mNativePointer != 0) {
                        nativeOnConversionDataSuccess(mNativePointer, keys.toArray(new String[0]), values.toArray(new String[0]));
                    }
                } finally {
                    mNativeCallbackLock.unlock();
                }
            }

            @Override
            public void onConversionDataFail(String s) {
                mNativeCallbackLock.lock();
                try {
                    if (mNativePointer != 0) {
                        nativeOnConversionDataFail(mNativePointer, s);
                    }
                } finally {
                    mNativeCallbackLock.unlock();
                }
            }

            // Not used
            @Override
            public void onAppOpenAttribution(Map<String, String> map) {}

            // Not used
            @Override
            public void onAttributionFailure(String s) {}
        };
    }

    /**
     * Always returns a new map, which is empty for null input. Entries with null keys are skipped.
     * Only String, Number, Boolean and Character values are kept, converted with String.valueOf,
     * so 3 becomes "3" and true becomes "true". Null values, nested maps and lists are dropped.
     */
    private Map<String, String> normalizeConversionData(Map<String, Object> conversionData) {
        Map<String, String> normalizedConversionData = new HashMap<>();
        if (conversionData == null) {
            return normalizedConversionData;
        }

        for (Map.Entry<String, Object> conversionDataEntry : conversionData.entrySet()) {
            if (conversionDataEntry.getKey() == null) {
                continue;
            }
            Object value = conversionDataEntry.getValue();
            if ((value instanceof String) || (value instanceof Number) || (value instanceof Boolean) || (value instanceof Character)) {
                normalizedConversionData.put(conversionDataEntry.getKey(), String.valueOf(value));
            }

        }
        return normalizedConversionData;
    }

    /**
     * Static, so the target native object comes only from the pointer argument.
     */
    private static native void nativeOnConversionDataSuccess(long nativePointer, String[] keys, String[] values);

    private static native void nativeOnConversionDataFail(long nativePointer, String reason);
}
