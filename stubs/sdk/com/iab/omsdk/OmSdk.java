/*
 * Stand-in for the IAB Open Measurement SDK (an ad-measurement service, not served here): it is
 * activated once per process and measures HTML ad sessions. A session is started on a WebView,
 * takes at most one impression and is finished; each step is published to the page's OMID
 * service script (window.omidBridge, res/raw/omsdk_v1) for the verification scripts there.
 */
package com.iab.omsdk;

import android.content.Context;
import android.webkit.WebView;

public final class OmSdk {

    private static boolean sActive;

    private OmSdk() {}

    public static synchronized boolean activate(Context context) {
        if (context == null) return false;
        sActive = true;
        return true;
    }

    public static synchronized boolean isActive() {
        return sActive;
    }

    /** A new session measuring the HTML ad in webView; the SDK must be active. */
    public static Session createHtmlSession(WebView webView) {
        if (!isActive()) throw new IllegalStateException("OM SDK is not active");
        if (webView == null) throw new IllegalArgumentException("No WebView to measure");
        return new Session(webView);
    }

    public static final class Session {
        private final WebView mWebView;
        private boolean mStarted;
        private boolean mFinished;
        private boolean mImpression;

        private Session(WebView webView) {
            mWebView = webView;
        }

        public void start() {
            if (mStarted) return;
            mStarted = true;
            publish("sessionStart");
        }

        public boolean isStarted() {
            return mStarted;
        }

        public boolean isFinished() {
            return mFinished;
        }

        /** One impression per session, between start and finish. */
        public void impressionOccurred() {
            if (!mStarted || mFinished) throw new IllegalStateException("Session is not running");
            if (mImpression) throw new IllegalStateException("Impression already recorded");
            mImpression = true;
            publish("impression");
        }

        public void finish() {
            if (!mStarted || mFinished) return;
            mFinished = true;
            publish("sessionFinish");
        }

        private void publish(String event) {
            mWebView.evaluateJavascript("window.omidBridge&&omidBridge.publish('" + event + "')", null);
        }
    }
}
