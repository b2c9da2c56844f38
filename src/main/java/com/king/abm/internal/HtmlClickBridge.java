package com.king.abm.internal;

import android.webkit.JavascriptInterface;

/**
 * JavaScript interface of the injected end card click tracker: the page calls
 * window.abmHtmlClickBridge.onHtmlClick(payload) with a JSON description of the clicked element.
 */
public class HtmlClickBridge {

    public interface HtmlClickListener {
        void onHtmlClick(String clickPayload);
    }

    private final HtmlClickListener mListener;

    public HtmlClickBridge(HtmlClickListener listener) {
        mListener = listener;
    }

    /** Runs on the WebView's JavaScript bridge thread. */
    @JavascriptInterface
    public void onHtmlClick(String clickPayload) {
        mListener.onHtmlClick(clickPayload);
    }
}
