/*
 * Fetches an age signal for the current user from a content provider in another installed app and
 * passes the outcome to native code through nativeOnAgeDataSuccess or nativeOnAgeDataError.
 * request starts a worker thread that runs requestInternal, which either replays a canned debug
 * scenario or calls query. query first checks the provider app's metadata version, then a region
 * check built from two secure settings, and only then calls getAgeSignalResult. Each branch ends
 * in a native callback that carries the caller's requestId and callbackHandle unchanged, so
 * replies can be matched to requests.
 */
package com.king.usdk.privacyagecompliance;

import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;

public final class UsdkSamsungAgeSignals {
    private static final String TAG = "UsdkSamsungAgeSignals";

    static final String GALAXYSTORE = "com.sec.android.app.samsungapps";
    static final String ASAA_AUTHORITY = "com.sec.android.app.samsungapps.provider.ASAA";
    static final String URI_ASAA_SETTINGS = "content://" + ASAA_AUTHORITY + "/settings";
    static final String QUERY_SETTINGS = "settings";
    /**
     * Metadata key read as a float from the GALAXYSTORE package and compared against
     * MIN_ASAA_PROVIDER_VERSION.
     */
    static final String ASAA_META = "com.sec.android.app.samsungapps.AccountabilityActProvider.version";
    /**
     * Compared as a string with the "gs_asaa_enable" secure setting, so only the exact value "1"
     * enables the region path.
     */
    static final String ASAA_ENABLED = "1";

    static final String KEY_RESULT_USER_STATUS = "userStatus";
    static final String KEY_RESULT_AGE_LOWER = "ageLower";
    static final String KEY_RESULT_AGE_UPPER = "ageUpper";
    static final String KEY_RESULT_APPROVAL_DATE = "mostRecentApprovalDate";
    static final String KEY_RESULT_INSTALLID = "installID";

    /**
     * Status strings used by the debug scenarios and by the out-of-region EMPTY result; on the
     * real path query forwards whatever userStatus the provider returns.
     */
    static final String USER_STATUS_VERIFIED_STR = "VERIFIED";
    static final String USER_STATUS_SUPERVISED_STR = "SUPERVISED";
    static final String USER_STATUS_SUPERVISED_APPROVAL_PENDING_STR = "SUPERVISED_APPROVAL_PENDING";
    static final String USER_STATUS_SUPERVISED_APPROVAL_DENIED_STR = "SUPERVISED_APPROVAL_DENIED";
    static final String USER_STATUS_UNKNOWN_STR = "UNKNOWN";
    static final String USER_STATUS_EMPTY_STR = "EMPTY";

    static final String METHOD_GET_AGE_SIGNAL_RESULT = "getAgeSignalResult";

    /**
     * -1 selects the real query path; 0 to 6 pick a canned result in forceDebugScenario; any other
     * value is reported as an error.
     */
    private static final long DEBUG_SCENARIO_NONE = -1;
    private static final long DEBUG_SCENARIO_VERIFIED_ADULT = 0;
    private static final long DEBUG_SCENARIO_UNKNOWN = 1;
    private static final long DEBUG_SCENARIO_SUPERVISED_BLOCKED = 2;
    private static final long DEBUG_SCENARIO_SUPERVISED_RESTRICTED = 3;
    private static final long DEBUG_SCENARIO_SUPERVISED_APPROVAL_PENDING = 4;
    private static final long DEBUG_SCENARIO_SUPERVISED_APPROVAL_DENIED = 5;
    private static final long DEBUG_SCENARIO_EMPTY = 6;

    private static final String FORCED_APPROVAL_DATE = "2025-02-01";

    /**
     * Negative codes sent as errorCode: -100 when the provider is missing or too old, -101 for any
     * exception in query, and -102 for a provider failure, a null bundle or an unknown debug
     * scenario.
     */
    private static final int RESPONSE_ERROR_OUTDATED_GALAXY_STORE = -100;
    private static final int RESPONSE_ERROR_INTERNAL_EXCEPTION = -101;
    private static final int RESPONSE_ERROR_AGE_SIGNAL_CALL_RESULT_FAILED = -102;

    /**
     * For example, a metadata value of 0.9 fails and 1.0 passes; a missing value defaults to 0.0
     * and fails.
     */
    private static final float MIN_ASAA_PROVIDER_VERSION = 1.0f;
    private static final String STATE_TEXAS = "TX";

    private UsdkSamsungAgeSignals() {
    }

    /**
     * Returns false when the package is not installed, because NameNotFoundException leaves ai
     * null and version stays 0.0; an absent metadata key gives the same 0.0.
     */
    private static boolean checkProviderAvailable(Context context) {
        float version = 0.0f;

        ApplicationInfo ai;
        try {
            ai = context.getPackageManager().getApplicationInfo(GALAXYSTORE, PackageManager.GET_META_DATA);
        } catch (PackageManager.NameNotFoundException e) {
            ai = null;
        }

        if (ai != null && ai.metaData != null) {
            version = ai.metaData.getFloat(ASAA_META, 0.0f);
        }

        return version >= MIN_ASAA_PROVIDER_VERSION;
    }

    /**
     * state.equals on the setting value makes a missing setting (null) a non-match rather than an
     * exception.
     */
    private static boolean checkState(Context context, String state) {
        ContentResolver resolver = context.getContentResolver();
        try {
            return state.equals(Settings.Secure.getString(resolver, "gs_location_state"));
        } catch (Exception e) {
            // State setting may not exist on all devices; treat as non-match.
            return false;
        }
    }

    /**
     * A missing setting yields null, which never equals "1", so the result is false.
     */
    private static boolean isASAACountry(Context context) {
        ContentResolver resolver = context.getContentResolver();
        try {
            return ASAA_ENABLED.equals(Settings.Secure.getString(resolver, "gs_asaa_enable"));
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Stores the application context so the worker thread does not hold the passed Context;
     * returns at once, and results arrive later on the new thread through the native callbacks.
     * Each call starts its own thread, and concurrent calls are not merged.
     */
    public static void request(Context context, long requestId, long simulatedScenario, long callbackHandle) {
        Context appContext = context.getApplicationContext();
        Thread worker = new Thread(
                () -> requestInternal(appContext, requestId, simulatedScenario, callbackHandle),
                TAG
        );
        worker.start();
    }

    /**
     * Any value other than DEBUG_SCENARIO_NONE skips every device check, including the provider
     * version and region checks.
     */
    private static void requestInternal(Context context, long requestId, long simulatedScenario, long callbackHandle) {
        if (simulatedScenario != DEBUG_SCENARIO_NONE) {
            forceDebugScenario(simulatedScenario, requestId, callbackHandle);
            return;
        }

        query(context, requestId, callbackHandle);
    }

    /**
     * Ages are passed as strings, in the same form query forwards from the provider. For example,
     * scenario 3 yields SUPERVISED with "13" to "17" and FORCED_APPROVAL_DATE, while scenario 2
     * differs only in the range "0" to "12".
     */
    private static void forceDebugScenario(long simulatedScenario, long requestId, long callbackHandle) {
        if (simulatedScenario == DEBUG_SCENARIO_VERIFIED_ADULT) {
            nativeOnAgeDataSuccess(requestId, callbackHandle, USER_STATUS_VERIFIED_STR, "18", null, null);
            return;
        }

        if (simulatedScenario == DEBUG_SCENARIO_UNKNOWN) {
            nativeOnAgeDataSuccess(requestId, callbackHandle, USER_STATUS_UNKNOWN_STR, null, null, null);
            return;
        }

        if (simulatedScenario == DEBUG_SCENARIO_SUPERVISED_BLOCKED) {
            nativeOnAgeDataSuccess(requestId, callbackHandle, USER_STATUS_SUPERVISED_STR, "0", "12", FORCED_APPROVAL_DATE);
            return;
        }

        if (simulatedScenario == DEBUG_SCENARIO_SUPERVISED_RESTRICTED) {
            nativeOnAgeDataSuccess(requestId, callbackHandle, USER_STATUS_SUPERVISED_STR, "13", "17", FORCED_APPROVAL_DATE);
            return;
        }

        if (simulatedScenario == DEBUG_SCENARIO_SUPERVISED_APPROVAL_PENDING) {
            nativeOnAgeDataSuccess(requestId, callbackHandle, USER_STATUS_SUPERVISED_APPROVAL_PENDING_STR, "13", "17", null);
            return;
        }

        if (simulatedScenario == DEBUG_SCENARIO_SUPERVISED_APPROVAL_DENIED) {
            nativeOnAgeDataSuccess(requestId, callbackHandle, USER_STATUS_SUPERVISED_APPROVAL_DENIED_STR, "13", "17", null);
            return;
        }

        if (simulatedScenario == DEBUG_SCENARIO_EMPTY) {
            nativeOnAgeDataSuccess(requestId, callbackHandle, USER_STATUS_EMPTY_STR, null, null, null);
            return;
        }

        // For example, scenario 7 is reported as -102 with "Unsupported debug scenario: 7".
        String err = "Unsupported debug scenario: " + simulatedScenario;
        nativeOnAgeDataError(requestId, callbackHandle, RESPONSE_ERROR_AGE_SIGNAL_CALL_RESULT_FAILED, err);
    }

    private static void query(Context context, long requestId, long callbackHandle) {
        try {
            if (checkProviderAvailable(context)) {
                // Short-circuits: isASAACountry is read only when the state setting does not match
                // STATE_TEXAS.
                if (checkState(context, STATE_TEXAS) || isASAACountry(context)) {
                    Uri uri = Uri.parse(URI_ASAA_SETTINGS);
                    // If the provider throws, the outer catch reports the exception as -101.
                    Bundle res = context.getContentResolver().call(uri, METHOD_GET_AGE_SIGNAL_RESULT, null, null);

                    if (res != null) {
                        // Defaults to 1, so a bundle without result_code counts as a failure and
                        // never as a success.
                        int resultCode = res.getInt("result_code", 1);

                        if (resultCode == 0) {
                            // Values are forwarded as stored; any key the bundle lacks arrives at
                            // native code as null.
                            nativeOnAgeDataSuccess(
                                    requestId,
                                    callbackHandle,
                                    res.getString(KEY_RESULT_USER_STATUS),
                                    res.getString(KEY_RESULT_AGE_LOWER),
                                    res.getString(KEY_RESULT_AGE_UPPER),
                                    res.getString(KEY_RESULT_APPROVAL_DATE)
                            );
                        } else {
                            // For example, result_code 3 with no message becomes "failed
                            // result_code 3: No result_message provided".
                            String msg = res.getString("result_message");
                            if (msg == null || msg.isEmpty()) {
                                msg = "No result_message provided";
                            }
                            String err = "failed result_code " + resultCode + ": " + msg;
                            nativeOnAgeDataError(requestId, callbackHandle, RESPONSE_ERROR_AGE_SIGNAL_CALL_RESULT_FAILED, err);
                        }
                    } else {
                        String err = "result is null";
                        nativeOnAgeDataError(requestId, callbackHandle, RESPONSE_ERROR_AGE_SIGNAL_CALL_RESULT_FAILED, err);
                    }
                } else {
                    // Outside the region the result is a success with EMPTY and null ages, not an
                    // error.
                    nativeOnAgeDataSuccess(requestId, callbackHandle, USER_STATUS_EMPTY_STR, null, null, null);
                }
            } else {
                Log.i(TAG, " checkProviderAvailable FALSE");
                String err = "Galaxy Store version is too old";
                nativeOnAgeDataError(requestId, callbackHandle, RESPONSE_ERROR_OUTDATED_GALAXY_STORE, err);
            }
        } catch (Exception e) {
            // getMessage() may be null, and it is passed on as is.
            nativeOnAgeDataError(requestId, callbackHandle, RESPONSE_ERROR_INTERNAL_EXCEPTION, e.getMessage());
        }
    }

    /**
     * Called on the worker thread, not on the thread that called request; any of the four strings
     * may be null.
     */
    private static native void nativeOnAgeDataSuccess(
            long requestId,
            long callbackHandle,
            String userStatus,
            String ageLower,
            String ageUpper,
            String approvalDate
    );

    /**
     * The int error constants are widened to long here.
     */
    private static native void nativeOnAgeDataError(
            long requestId,
            long callbackHandle,
            long errorCode,
            String errorMessage
    );
}
