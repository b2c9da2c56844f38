/*
 * Instantiates an ad adapter class by name through reflection and reports its initialization
 * result to native code. The constructor keeps the instance as either the Android-specific or the
 * plain adapter interface. init stores the native handle, turns the flat parameter array into
 * pairs, and starts the adapter with this object as listener. The success and failure callbacks
 * forward to onSDKInitializedJNI only while the handle is nonzero. destroy clears the handle under
 * the same lock, so callbacks arriving after destroy are dropped.
 */
package com.king.abm.adapter;

import android.app.Activity;
import android.util.Log;

import com.king.abm.internal.AbmAdapterNameValuePairs;
import com.king.abm.internal.IAbmAdapter;
import com.king.abm.internal.IAbmAdapterAndroid;
import com.king.abm.internal.IAbmAdapterListener;
import com.king.abm.internal.Logging;

import java.lang.ref.WeakReference;

public class AbmAdapterLoader implements IAbmAdapterListener {
    private final String LOG_TAG;

    private final WeakReference<Activity> mActivity;

    private IAbmAdapterAndroid mAdapterAndroid;
    private IAbmAdapter mAdapter;

    // Native adapter handle; 0 once destroyed or before init
    private long mAdapterAddress;

    public AbmAdapterLoader(String adClassPath, Activity activity) {
        LOG_TAG = "abm_adapter_" + adClassPath;

        mActivity = new WeakReference<>(activity);
        try {
            // Needs a public no-arg constructor; any failure here leaves both adapter fields null,
            // so init later reports failure.
            final Object obj = Class.forName(adClassPath).getConstructor().newInstance();
            if (obj instanceof IAbmAdapterAndroid) {
                mAdapterAndroid = (IAbmAdapterAndroid) obj;
                mAdapterAndroid.setActivity(activity);
            } else if (obj instanceof IAbmAdapter) {
                mAdapter = (IAbmAdapter) obj;
            } else {
                Log.w(LOG_TAG, "Class does not implement IAbmAdapterAndroid or IAbmAdapter: " + adClassPath);
            }
        } catch (Exception e) {
            Log.i(LOG_TAG, "Adapter not available: " + e);
        }
    }

    // customParams is a flat array of alternating names and values
    public void init(long adapterAddress, String[] customParams) {
        synchronized (this) {
            mAdapterAddress = adapterAddress;
        }

        // This failure still reaches native code because the handle was stored just above.
        if (mAdapterAndroid == null && mAdapter == null) {
            onSDKInitFailed("Adapter not available");
            return;
        }
        // For example, ["a","1","b"] has length 3 and is rejected before any pair is added, while
        // ["a","1"] yields the single pair a=1.
        if (customParams.length % 2 != 0) {
            onSDKInitFailed("customParams length is not even");
            return;
        }
        final AbmAdapterNameValuePairs params = new AbmAdapterNameValuePairs();
        for (int i = 0; i < customParams.length; i += 2) {
            params.add(customParams[i], customParams[i + 1]);
        }

        if (mAdapterAndroid != null) {
            mAdapterAndroid.init(params, this);
        } else {
            // The activity comes from a weak reference and may be null if it has been collected.
            mAdapter.init(params, mActivity.get(), this);
        }
    }

    public String getVersion() {
        if (mAdapterAndroid != null) {
            return mAdapterAndroid.getVersion();
        } else {
            // Plain IAbmAdapter instances always report an empty version.
            return "";
        }
    }

    public synchronized void destroy() {
        if (mAdapterAndroid != null) {
            mAdapterAndroid.destroy();
            mAdapterAndroid = null;
        }
        mAdapter = null;

        // With the handle at zero, later success or failure callbacks do nothing.
        mAdapterAddress = 0;
    }

    @Override
    public void logBreadcrumb(String category, String message) {
        Logging.logBreadcrumb(category, message);
    }

    @Override
    public synchronized void onSDKInitSucceeded() {
        if (mAdapterAddress != 0) {
            onSDKInitializedJNI(mAdapterAddress, true, "");
        }
    }

    @Override
    public synchronized void onSDKInitFailed(String reason) {
        if (mAdapterAddress != 0) {
            onSDKInitializedJNI(mAdapterAddress, false, reason);
        }
    }

    native public static void onSDKInitializedJNI(
            long adapterAddress,
            boolean success,
            String reason);
}
