package com.king.abm.internal;

import android.content.Context;
import android.net.Uri;
import android.util.Log;
import android.webkit.WebResourceResponse;

import com.king.abm.R;

import java.util.Locale;

/**
 * Native side of the MRAID script (res/raw/abm_mraid). The creative's calls reach native code as
 * navigations to mraid://command?params or abm://command?params, which handleShouldOverrideUrl
 * turns into listener calls, one at a time: after each one the script is told to send the next.
 * Native state reaches the script through evaluateJavascript: ready once the page has finished,
 * and viewability.
 */
public class AbmHtmlBridge {

    /** What the creative asks for through MRAID and window.abm. */
    public interface AbmInteractiveAdListener {
        void onCtaClick(String ctaUrl);

        void onOpen(String ctaUrl);

        void onClose();

        void onUseCustomClose(boolean useCustomClose);

        void onReward();

        void onEngagementEvent(String engagementType);

        /** The ad cannot work and must end. */
        void onCriticalError(String errorMessage);
    }

    private static final String TAG = "AbmHtmlBridge";

    private final Context mContext;
    private final AbmWebView mWebView;
    private final AbmInteractiveAdListener mListener;
    private boolean mReady = false;
    private boolean mViewable = false;

    public AbmHtmlBridge(Context context, AbmWebView webView, AbmInteractiveAdListener listener) {
        mContext = context;
        mWebView = webView;
        mListener = listener;
    }

    /** Tells the script whether the ad can be seen; before the page is ready it is kept for then. */
    public void notifyViewability(boolean viewable) {
        mViewable = viewable;
        if (mReady) {
            mWebView.evaluateJavascript("window.mraid&&mraid._setViewable&&mraid._setViewable(" + viewable + ")", null);
        }
    }

    public void onVisibilityChanged(boolean isVisible) {
        notifyViewability(isVisible);
    }

    /** Moves MRAID out of the loading state. A page without window.mraid cannot work: critical error. */
    public void handlePageFinished(String url) {
        mReady = true;
        mWebView.evaluateJavascript("(function(){if(!window.mraid||!mraid._setReady)return false;"
                + "mraid._setReady(" + mViewable + ");return true;})()", result -> {
            if ("false".equals(result)) {
                mListener.onCriticalError("MRAID is not available on " + url);
            }
        });
    }

    /** True for the creative's commands (handled here); false for every other navigation. */
    public boolean handleShouldOverrideUrl(Uri uri) {
        final String scheme = uri != null ? uri.getScheme() : null;
        if (!"mraid".equals(scheme) && !"abm".equals(scheme)) return false;
        final String command = uri.getHost() == null ? "" : uri.getHost().toLowerCase(Locale.ROOT);
        Log.d(TAG, "Creative command: " + uri);
        switch (command) {
            case "open":
                mListener.onOpen(uri.getQueryParameter("url"));
                break;
            case "close":
                mListener.onClose();
                break;
            case "usecustomclose":
                mListener.onUseCustomClose(Boolean.parseBoolean(uri.getQueryParameter("useCustomClose")));
                break;
            case "ctaclick":
                mListener.onCtaClick(uri.getQueryParameter("url"));
                break;
            case "reward":
                mListener.onReward();
                break;
            case "engagement":
                mListener.onEngagementEvent(uri.getQueryParameter("type"));
                break;
            default:
                Log.w(TAG, "Unknown creative command: " + uri);
        }
        mWebView.evaluateJavascript("window.mraid&&mraid._nativeCallComplete&&mraid._nativeCallComplete()", null);
        return true;
    }

    /** Serves the MRAID script to a creative that asks for mraid.js; null lets the WebView load the rest. */
    public WebResourceResponse handleShouldInterceptRequest(Uri uri) {
        final String path = uri != null ? uri.getPath() : null;
        if (path != null && path.endsWith("/mraid.js")) {
            return new WebResourceResponse("text/javascript", "UTF-8",
                    mContext.getResources().openRawResource(R.raw.abm_mraid));
        }
        return null;
    }
}
