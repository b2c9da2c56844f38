package com.king.abm.adquality;

import android.app.Activity;
import android.util.Log;

import com.ironsource.adqualitysdk.sdk.ISAdQualityConfig;
import com.ironsource.adqualitysdk.sdk.ISAdQualityInitError;
import com.ironsource.adqualitysdk.sdk.ISAdQualityInitListener;
import com.ironsource.adqualitysdk.sdk.IronSourceAdQuality;
import com.king.abm.internal.AbmAdapterNameValuePairs;
import com.king.abm.internal.IAbmAdapterAndroid;
import com.king.abm.internal.IAbmAdapterListener;

/*
        This is a pure initialization adapter and does not emit any events.
 */
public class IronSourceAdQualityAdapter implements IAbmAdapterAndroid, ISAdQualityInitListener {

    private static final String TAG = "IronSourceAdQualityAdapter";

    // Constants for ABM provided configuration values
    private static final String CONFIG_KEY_APP_KEY = "ironsource_app_key";
    /**
     * Boolean.parseBoolean makes only a case-insensitive "true" enable test mode, so a missing key
     * (default "") or values such as "1" or "yes" leave it off.
     */
    private static final String CONFIG_KEY_ADQUALITY_TEST_MODE = "soomla_test_mode";

    /*  //////////////////////////////////////////////////////////////
        //
        // Private variables
        //
        ////////////////////////////////////////////////////////////// */
    private Activity mActivity;
    /**
     * Set by init and read by both SDK callbacks, which return early while it is still null, so a
     * result reported before init has run reaches no listener.
     */
    private IAbmAdapterListener mListener;
    /**
     * Stamped just before the SDK is asked to initialize; each callback subtracts it from the
     * current time to log how long initialization took.
     */
    private long mInitStartTimeMs;


    /*  //////////////////////////////////////////////////////////////
        //
        // We keep the Activity reference in the adapter
        // so it can be passed to IronSourceAdQuality.initialize
        //
        ////////////////////////////////////////////////////////////// */
    @Override
    public void setActivity(final Activity activity) {
        // The stored Activity is what init hands to IronSourceAdQuality.initialize, so this has to
        // be called before init for the SDK to receive it.
        mActivity = activity;
    }

    /*  //////////////////////////////////////////////////////////////
        Need to implement this AbmAdapterAndroid.
        //////////////////////////////////////////////////////////////
    */
    @Override
    public void destroy() {
        // Not needed
    }

    /*  //////////////////////////////////////////////////////////////
        //
        // AbmAdapterAndroid interface implementation
        // 
        ////////////////////////////////////////////////////////////// */

    /*  //////////////////////////////////////////////////////////////
        //
        // Returns the version of the underlying SDK that the
        // adapter is using
        //
        ////////////////////////////////////////////////////////////// */
    @Override
    public String getVersion() {
        // Reports the version of the IronSourceAdQuality SDK itself, not a version of this
        // adapter.
        return IronSourceAdQuality.getSDKVersion();
    }

    /*  //////////////////////////////////////////////////////////////
        //
        // Initializes the SDK with the provided configuration
        //
        ////////////////////////////////////////////////////////////// */
    @Override
    public void init(AbmAdapterNameValuePairs configuration, final IAbmAdapterListener listener) {
        // Stored before validation so that the asynchronous SDK callbacks, which only see the
        // field, can report to the same listener that init was given.
        mListener = listener;

        try {
            // Get configuration values
            String appKey = (String) configuration.getValue(IronSourceAdQualityAdapter.CONFIG_KEY_APP_KEY, "");
            // A missing key yields the "" default, so absent and empty keys both fail here,
            // synchronously, and the SDK is never asked to initialize.
            if (appKey == null || appKey.isEmpty()) {
                String msg = "init: appKey is null or empty";
                Log.e(TAG, msg);
                listener.onSDKInitFailed(msg);
                return;
            }

            // Getting test mode from the configuration
            String testModeStr = (String) configuration.getValue(IronSourceAdQualityAdapter.CONFIG_KEY_ADQUALITY_TEST_MODE, "");
            // For example, "TRUE" gives true, while "" gives false.
            boolean testMode = Boolean.parseBoolean(testModeStr);

            // Create the configuration object required by IronSourceAdQuality
            ISAdQualityConfig iSAdQualityConfig = new ISAdQualityConfig.Builder()
                    .setAdQualityInitListener(this)
                    .setTestMode(testMode)
                    .build();

            // Initialize the SDK
            mInitStartTimeMs = System.currentTimeMillis();

            Log.d(TAG, "IronSourceAdQuality: Init Starts with test mode = " + testMode);

            listener.logBreadcrumb(TAG, "IronSourceAdQuality initialize called");

            IronSourceAdQuality adQuality = IronSourceAdQuality.getInstance();
            // This adapter registered itself as the init listener in the config, so the outcome
            // arrives later through adQualitySdkInitSuccess or adQualitySdkInitFailed rather than
            // from this call.
            adQuality.initialize(mActivity, appKey, iSAdQualityConfig);

        } catch (Exception ex) {
            // Catches the cast failure when a config value is not a String as well as anything the
            // SDK throws; the breadcrumb gets the sanitized text while the listener receives the
            // full ex.toString().
            String msg = "init exception: " + ex;
            Log.e(TAG, msg);
            listener.logBreadcrumb(TAG, sanitizeSDKMessage(msg));
            listener.onSDKInitFailed(ex.toString());
        }
    }

    /*  //////////////////////////////////////////////////////////////
        //
        // SDK callback handlers
        //
        ////////////////////////////////////////////////////////////// */
    @Override
    public void adQualitySdkInitSuccess() {
        //invoked when the initialization process has succeeded
        long initSDKDurationMs = (System.currentTimeMillis() - mInitStartTimeMs);
        Log.d(TAG, "IronSourceAdQuality: Init Done (" + initSDKDurationMs + " ms)");

        // Callbacks with no stored listener only log the duration and stop.
        if (mListener == null) {
            return;
        }
        mListener.logBreadcrumb(TAG, "IronSourceAdQuality init succeeded");
        mListener.onSDKInitSucceeded();
    }

    @Override
    public void adQualitySdkInitFailed(ISAdQualityInitError initError, String message) {
        // invoked when the initialization process has failed
        long initSDKDurationMs = (System.currentTimeMillis() - mInitStartTimeMs);
        Log.d(TAG, "IronSourceAdQuality: Init Done with failure (" + initSDKDurationMs + " ms)");

        if (mListener == null) {
            return;
        }

        // If already initialized, the SDK reports a failure but is still initialized — treat as success
        if (initError == ISAdQualityInitError.AD_QUALITY_ALREADY_INITIALIZED) {
            mListener.logBreadcrumb(TAG, "IronSourceAdQuality already initialized, treating as success");
            mListener.onSDKInitSucceeded();
            return;
        }

        // The SDK message is sanitized once here, and that same text goes into the log line, the
        // breadcrumb and the listener.
        String sanitizedMessage = sanitizeSDKMessage(message);
        String msg = "AdQuality init failed (" + initError + "): " + sanitizedMessage;
        Log.e(TAG, msg);
        mListener.logBreadcrumb(TAG, msg);
        // The listener gets only the sanitized message; the error code appears only in the log and
        // the breadcrumb.
        mListener.onSDKInitFailed(sanitizedMessage);
    }

    /*  //////////////////////////////////////////////////////////////
        //
        // Helper method to sanitize SDK error messages
        //
        ////////////////////////////////////////////////////////////// */
    private static String sanitizeSDKMessage(String message) {
        // Null, empty and whitespace-only messages all become "(no message)", so callers never
        // pass null or blank text on.
        if (message == null || message.trim().isEmpty()) {
            return "(no message)";
        }

        // Truncate at 256 characters
        if (message.length() > 256) {
            // A 300-character message becomes its first 256 characters plus "...", 259 characters
            // in all; a message of exactly 256 is returned unchanged.
            return message.substring(0, 256) + "...";
        }

        return message;
    }

    /*  //////////////////////////////////////////////////////////////
        //
        // Updates the userId on the SDK
        //
        ////////////////////////////////////////////////////////////// */
    public static void changeUserId(String userId) {
        // Null or empty ids are silently ignored; being static, this needs no adapter instance and
        // does not check whether init has run.
        if (userId == null || userId.isEmpty()) {
            return;
        }

        IronSourceAdQuality adQuality = IronSourceAdQuality.getInstance();
        adQuality.changeUserId(userId);
    }
}
