package com.king.abm.internal;

import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.webkit.ConsoleMessage;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.Set;

/**
 * Hands the WebView's page, error, console and renderer callbacks on to the listener. It also
 * installs the chrome client that carries the console messages. Navigations are handed on only
 * while the current page is on an allowed origin ("*" allows every origin).
 */
public class AbmWebViewClient extends WebViewClient {

    private final IWebViewClientEventsListener mListener;
    private final Set<String> mAllowedOrigins;

    public AbmWebViewClient(WebView webView, IWebViewClientEventsListener listener, Set<String> allowedOrigins) {
        mListener = listener;
        mAllowedOrigins = allowedOrigins;
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
                return mListener.onConsoleMessage(consoleMessage);
            }
        });
    }

    private boolean isAllowedOrigin(String pageUrl) {
        if (mAllowedOrigins.contains("*")) return true;
        for (String origin : mAllowedOrigins) {
            if (pageUrl != null && pageUrl.startsWith(origin)) return true;
        }
        return false;
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
        return mListener.shouldInterceptRequest(request.getUrl());
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        return isAllowedOrigin(view.getUrl()) && mListener.shouldOverrideUrlLoading(request.getUrl());
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        return isAllowedOrigin(view.getUrl()) && mListener.shouldOverrideUrlLoading(Uri.parse(url));
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        mListener.onPageStarted(url);
    }

    @Override
    public void onPageCommitVisible(WebView view, String url) {
        mListener.onPageCommitVisible(url);
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        mListener.onPageFinished(url);
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        mListener.onReceivedError(errorCode, description, failingUrl);
    }

    @Override
    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        mListener.onReceivedError(request, error);
    }

    @Override
    public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
        mListener.onReceivedHttpError(request, errorResponse);
    }

    @Override
    public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
        mListener.onReceivedSslError(handler, error);
    }

    @Override
    public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
        return mListener.onRenderProcessGone(detail);
    }
}
