package com.king.abm.internal;

import android.content.Context;
import android.util.Log;
import android.webkit.WebView;

import com.iab.omsdk.OmSdk;
import com.king.abm.R;

import java.io.IOException;
import java.io.InputStream;

/**
 * Open Measurement session of one HTML ad, owned by its AbmHtmlFragment: started on the ad's
 * WebView when the wrapper is created, it takes the impression and is finished when the page goes.
 */
public class OmSdkWrapper {

    private static final String TAG = "OmSdkWrapper";

    private OmSdk.Session mSession;

    public OmSdkWrapper(Context context, WebView webView) {
        try {
            if (OmSdk.activate(context.getApplicationContext())) {
                mSession = OmSdk.createHtmlSession(webView);
                mSession.start();
            }
        } catch (RuntimeException e) {
            Log.w(TAG, "Unable to start the OM session", e);
            mSession = null;
        }
    }

    /** The OMID service script that the page injects into the creative (res/raw/omsdk_v1). */
    public static String getOmidJs(Context context) throws IOException {
        try (InputStream in = context.getResources().openRawResource(R.raw.omsdk_v1)) {
            return AbmHtmlPage.readUtf8(in);
        }
    }

    /** True while the session runs: started and not finished. */
    public boolean isInitialized() {
        return mSession != null && mSession.isStarted() && !mSession.isFinished();
    }

    public void impressionOccurred() {
        if (!isInitialized()) return;
        try {
            mSession.impressionOccurred();
        } catch (IllegalStateException e) {
            Log.w(TAG, "Impression not recorded", e);
        }
    }

    public void finish() {
        if (mSession != null) mSession.finish();
    }
}
