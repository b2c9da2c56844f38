package com.king.abm.internal;

import android.net.Uri;
import android.net.http.SslError;
import android.webkit.ConsoleMessage;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;

/**
 * The page events that AbmWebViewClient hands on from the WebView's client and chrome client.
 */
public interface IWebViewClientEventsListener {

    /** A response for the request, or null to let the WebView load it. */
    WebResourceResponse shouldInterceptRequest(Uri uri);

    /** True when the navigation was handled and the WebView must not load it. */
    boolean shouldOverrideUrlLoading(Uri uri);

    void onPageCommitVisible(String url);

    void onPageStarted(String url);

    void onPageFinished(String url);

    /** Main-document error as reported before API 23. */
    void onReceivedError(int errCode, String message, String failingUrl);

    void onReceivedHttpError(WebResourceRequest req, WebResourceResponse res);

    void onReceivedError(WebResourceRequest req, WebResourceError err);

    void onReceivedSslError(SslErrorHandler handler, SslError error);

    boolean onConsoleMessage(ConsoleMessage cm);

    boolean onRenderProcessGone(RenderProcessGoneDetail detail);
}
