/*
 * Stand-in for the AppsFlyer attribution SDK (an attribution service). One shared instance keeps what it is
 * given; start() logs the launch it would send (tag "AppsFlyerLib"), reports it to the request listener, then
 * hands the conversion listener data worked out from the install id, customer user id and additional data
 * (with no ad click known, the install is organic). An empty dev key fails the launch and the conversion.
 */
package com.appsflyer;

import android.content.Context;
import android.util.Log;

import com.appsflyer.attribution.AppsFlyerRequestListener;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class AppsFlyerLib {
    private static final String TAG = "AppsFlyerLib";
    private static final AppsFlyerLib INSTANCE = new AppsFlyerLib();

    private String devKey;
    private AppsFlyerConversionListener conversionListener;
    private String installId;
    private String customerUserId;
    private Map<String, Object> additionalData = new HashMap<>();
    private boolean debugLog;
    private boolean tcfDataCollection;
    private String[] sharingFilter = {};

    public static AppsFlyerLib getInstance() {
        return INSTANCE;
    }

    public synchronized AppsFlyerLib init(String devKey, AppsFlyerConversionListener listener, Context context) {
        this.devKey = devKey;
        conversionListener = listener;
        return this;
    }

    public synchronized void setInstallId(String installId) {
        this.installId = installId;
    }

    public synchronized void setAdditionalData(Map<String, Object> data) {
        additionalData = new HashMap<>(data);
    }

    public synchronized void setDebugLog(boolean debugLog) {
        this.debugLog = debugLog;
    }

    public synchronized void enableTCFDataCollection(boolean enable) {
        tcfDataCollection = enable;
    }

    public synchronized void setSharingFilterForPartners(String... partners) {
        sharingFilter = partners.clone();
    }

    public synchronized void setCustomerUserId(String customerUserId) {
        this.customerUserId = customerUserId;
    }

    public synchronized void start(Context context, String devKey, AppsFlyerRequestListener listener) {
        String key = devKey != null ? devKey : this.devKey;
        Log.i(TAG, "launch devKey=" + key + " installId=" + installId + " customerUserId=" + customerUserId
                + " sharingFilter=" + Arrays.toString(sharingFilter) + " tcf=" + tcfDataCollection + " debug=" + debugLog);
        if (key == null || key.isEmpty()) {
            listener.onError(400, "dev key is empty");
            conversionListener.onConversionDataFail("launch not sent: dev key is empty");
            return;
        }
        listener.onSuccess();
        Map<String, Object> conversionData = new HashMap<>(additionalData);
        conversionData.put("af_status", "Organic");
        conversionData.put("install_id", installId);
        conversionData.put("customer_user_id", customerUserId);
        conversionListener.onConversionDataSuccess(conversionData);
    }
}
