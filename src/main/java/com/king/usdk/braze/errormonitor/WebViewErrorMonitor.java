/*
 * Watches one WebView at a time and reports two kinds of failure to a Listener: renderer process
 * loss, and JavaScript errors sent back by an injected script. attachToWebView binds the view and
 * registers the bridge object, tries to run the hook at every document start, and also evaluates
 * it in the current page. detachFromWebView undoes the binding and restores the earlier client.
 * The fields mWebView, mPreviousWebViewClient and mDocumentStartScriptHandler carry state between
 * these calls and the WebViewClient callbacks, so attach must come before any monitoring and
 * detach before switching views.
 */
package com.king.usdk.braze.errormonitor;

import android.graphics.Bitmap;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.webkit.JavascriptInterface;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.webkit.ScriptHandler;
import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewFeature;

import com.king.usdk.braze.AndroidLogger;

import java.util.Collections;

/**
 * Monitors a WebView showing Braze HTML content for renderer crashes and JavaScript runtime errors.
 *
 * <p>A JavaScript hook is injected that reports uncaught exceptions, error events and unhandled
 * promise rejections through the "UsdkErrorMonitor" JavaScript interface. On API 26+ the monitor
 * also installs itself as the WebView's WebViewClient, delegating every callback to the client
 * that was set before, so that renderer crashes can be detected.
 */
public class WebViewErrorMonitor extends WebViewClient {
    private static final String TAG = "WebViewErrorMonitor";

    private final Listener mListener;

    /**
     * Passed as errorType; with this type, errorMessage is the small JSON object built in
     * onRenderProcessGone.
     */
    private static final int ERROR_TYPE_CRASH = 0;
    /**
     * With this type, errorMessage is the JSON payload from the hook script, carrying the type,
     * msg, src, line, col and stack fields.
     */
    private static final int ERROR_TYPE_JS_RUNTIME = 1;
    /**
     * The client that was installed before this monitor replaced it; every overridden callback
     * forwards here first. It is null when none was set or after detach.
     */
    private WebViewClient mPreviousWebViewClient;
    private WebView mWebView;
    /**
     * Non-null only while a document-start script is registered; its presence tells the
     * page-finished paths to skip re-injection.
     */
    private ScriptHandler mDocumentStartScriptHandler;
    /**
     * Main-looper handler used to move bridge callbacks, script evaluation and off-thread detach
     * onto the UI thread.
     */
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());

    /** Callback for WebView error events. */
    public interface Listener {
        /**
         * For runtime errors this is delivered on the main thread via mMainHandler; the crash
         * report is called directly from onRenderProcessGone.
         */
        void onWebViewError(int errorType, String errorMessage);

        /** Called after a renderer crash has been reported. */
        void dismissAfterCrash();
    }

    public WebViewErrorMonitor(Listener listener) {
        mListener = listener;
    }

    /**
     * Attach error monitoring to the given WebView.
     *
     * <p>This injects a JavaScript hook for runtime error detection and on API 26+,
     * replaces the WebViewClient to detect renderer crashes.
     *
     * @param webView The WebView to monitor
     */
    public void attachToWebView(WebView webView) {
        if (webView == null) {
            return;
        }

        // Attaching to a different view than the one held would leave the bridge and client hooked
        // on the old view, so that binding is torn down first. When called on the main thread,
        // detach runs inline and clears mWebView, so the check below binds the new view.
        WebView existingWebView = mWebView;
        if (existingWebView != null && existingWebView != webView) {
            AndroidLogger.w(TAG, "attachToWebView: stale WebView detected, recovering.");
            detachFromWebView();
        }

        // Re-attaching the same view skips re-adding the interface and the document-start script,
        // so neither is registered twice; the client check and page injection below still run.
        if (mWebView == null) {
            mWebView = webView;
            webView.addJavascriptInterface(this, "UsdkErrorMonitor");

            // Register document-start script for early hook injection
            if (WebViewFeature.isFeatureSupported(WebViewFeature.DOCUMENT_START_SCRIPT)) {
                // The handler is kept so detach can remove the script. Where the feature is
                // unsupported it stays null, and the hook is instead injected after each page
                // finishes.
                mDocumentStartScriptHandler = WebViewCompat.addDocumentStartJavaScript(
                    webView,
                    RUNTIME_ERROR_HOOK_SCRIPT,
                    Collections.singleton("*")  // Allow all origins
                );
            }
        }

        // getWebViewClient exists only from API 26, so below that the client is left alone and
        // renderer crashes go unreported.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            WebViewClient currentClient = webView.getWebViewClient();
            // Without this check, a repeated attach would record the monitor as its own previous
            // client, and every forwarded callback would recurse into itself.
            if (currentClient != this) {
                mPreviousWebViewClient = currentClient;
                webView.setWebViewClient(this);
            }
        }

        // Covers a page that has already loaded before attach, which neither the document-start
        // script nor a later page-finished event would reach.
        injectErrorMonitorScript();
    }

    private void injectErrorMonitorScript() {
        // evaluateJavascript must run on the UI thread. Reading mWebView inside the posted task
        // turns the call into a no-op if detach ran before the task executes.
        mMainHandler.post(() -> {
            WebView webView = mWebView;
            if (webView == null) {
                return;
            }

            // Inject into the current page; the hook script ignores repeated injection
            webView.evaluateJavascript(RUNTIME_ERROR_HOOK_SCRIPT, null);
        });
    }

    /**
     * Entry point for page-finished events that the caller receives itself, as when the monitor is
     * not installed as the client. Events for any view other than the attached one are ignored.
     */
    public void onBrazePageFinished(WebView view) {
        if (view != mWebView) {
            return;
        }

        // A registered document-start script already runs the hook on each new document, so
        // injecting again here would be redundant.
        if (mDocumentStartScriptHandler != null) {
            return;
        }

        injectErrorMonitorScript();
    }

    public void detachFromWebView() {
        // The script handler, the JavaScript interface and the WebView client must be changed on
        // the UI thread. A call from another thread re-posts itself and returns, so the teardown
        // happens later.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            mMainHandler.post(this::detachFromWebView);
            return;
        }

        if (mDocumentStartScriptHandler != null) {
            mDocumentStartScriptHandler.remove();
            mDocumentStartScriptHandler = null;
        }

        WebView webView = mWebView;
        if (webView != null) {
            webView.removeJavascriptInterface("UsdkErrorMonitor");
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // The earlier client is put back only if the monitor is still installed. A client
                // that someone set after attach is left in place.
                if (webView.getWebViewClient() == this) {
                    webView.setWebViewClient(mPreviousWebViewClient);
                }
            }
        }
        // Clearing both fields lets a later attach start fresh and stops forwarding to a client
        // that may no longer belong to this view.
        mPreviousWebViewClient = null;
        mWebView = null;
    }

    /** JS bridge entry, called by the injected hook script. */
    @JavascriptInterface
    public void onRuntimeError(String errorJson) {
        // Bridge methods run on a WebView background thread, so the report is posted to the main
        // thread. The JSON string is passed on unchanged.
        mMainHandler.post(() -> mListener.onWebViewError(ERROR_TYPE_JS_RUNTIME, errorJson));
    }

    /** Renderer crash (native). */
    @Override
    public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
        // For example, a renderer that was killed rather than crashed gives didCrash() false,
        // producing {"crashed":false,"rendererPriority":N} with the integer priority at exit.
        String json = "{\"crashed\":" + detail.didCrash() +
                ",\"rendererPriority\":" + detail.rendererPriorityAtExit() + "}";
        mListener.onWebViewError(ERROR_TYPE_CRASH, json);
        try {
            // Returning true tells WebView the loss was handled, so the app process is not killed.
            // A previous client decides for itself, unless it is the plain WebViewClient that
            // getWebViewClient gives when none was set, which would answer false.
            if (mPreviousWebViewClient == null || mPreviousWebViewClient.getClass() == WebViewClient.class) {
                return true;
            }
            // The finally block makes dismissAfterCrash run after the error report, even if the
            // previous client throws.
            return mPreviousWebViewClient.onRenderProcessGone(view, detail);
        } finally {
            // Dismiss once the render process is gone (after the error is reported).
            mListener.dismissAfterCrash();
        }
    }

    /**
     * This and the following overrides forward to the previous client when one exists, and
     * otherwise fall back to default WebViewClient behaviour. Installing the monitor therefore
     * leaves page loading, error handling, interception and navigation as they were.
     */
    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        if (mPreviousWebViewClient != null) {
            mPreviousWebViewClient.onPageStarted(view, url, favicon);
        } else {
            super.onPageStarted(view, url, favicon);
        }
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        if (mPreviousWebViewClient != null) {
            mPreviousWebViewClient.onPageFinished(view, url);
        } else {
            super.onPageFinished(view, url);
        }
        // Forwarding happens before injection, so the previous client sees the page-finished event
        // first. The hook is then evaluated only when no document-start script is registered.
        if (mDocumentStartScriptHandler != null) {
            return;
        }
        injectErrorMonitorScript();
    }

    @Override
    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        if (mPreviousWebViewClient != null) {
            mPreviousWebViewClient.onReceivedError(view, request, error);
        } else {
            super.onReceivedError(view, request, error);
        }
    }

    @Override
    public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse response) {
        if (mPreviousWebViewClient != null) {
            mPreviousWebViewClient.onReceivedHttpError(view, request, response);
        } else {
            super.onReceivedHttpError(view, request, response);
        }
    }

    /**
     * Returning the previous client's response keeps any request interception it does. A null
     * result loads the resource normally.
     */
    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
        if (mPreviousWebViewClient != null) {
            return mPreviousWebViewClient.shouldInterceptRequest(view, request);
        }
        return super.shouldInterceptRequest(view, request);
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        if (mPreviousWebViewClient != null) {
            return mPreviousWebViewClient.shouldOverrideUrlLoading(view, request);
        }
        return super.shouldOverrideUrlLoading(view, request);
    }

    /**
     * The older String form is forwarded as well, so a previous client that overrides only this
     * form still decides navigation whenever WebView calls it.
     */
    @SuppressWarnings("deprecation")
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        if (mPreviousWebViewClient != null) {
            return mPreviousWebViewClient.shouldOverrideUrlLoading(view, url);
        }
        return super.shouldOverrideUrlLoading(view, url);
    }

    /**
     * Hook script that reports uncaught JavaScript exceptions, error events and unhandled promise
     * rejections to the native bridge. It runs only in the top-level browsing context, installs
     * itself once per page and reports at most one error per page.
     */
    private static final String RUNTIME_ERROR_HOOK_SCRIPT =
        "(function() {" +
        "  if (window !== window.top) return;" +
        "  if (window._usdkRuntimeHooked) return;" +
        "  window._usdkRuntimeHooked = true;" +
        "  window._usdkRuntimeReported = false;" +
        "  var lastSig = '';" +
        "  var lastTs = 0;" +
        "  var DEDUPE_MS = 1000;" +
        "  var prevOnError = window.onerror;" +
        "  var slice = Array.prototype.slice;" +
        "  function postToNative(p) {" +
        "    if (!p || !p.msg) return;" +
        "    if (!window.UsdkErrorMonitor || typeof window.UsdkErrorMonitor.onRuntimeError !== 'function') return;" +
        "    if (window._usdkRuntimeReported) return;" +
        "    var sig = [p.type || '', p.msg || '', p.src || '', p.line || 0].join('|');" +
        "    var now = Date.now();" +
        "    if (sig === lastSig && now - lastTs < DEDUPE_MS) return;" +
        "    lastSig = sig;" +
        "    lastTs = now;" +
        "    try { window.UsdkErrorMonitor.onRuntimeError(JSON.stringify(p)); window._usdkRuntimeReported = true; } catch (e) {}" +
        "  }" +
        "  function captureRuntimeException(err, src) {" +
        "    var msg = err && err.message ? String(err.message) : String(err || '');" +
        "    if (!msg || msg === 'Script error.') return;" +
        "    postToNative({ type: 'uncaught_exception', msg: msg, src: src || ''," +
        "                   line: 0, col: 0, stack: err && err.stack ? String(err.stack) : null });" +
        "  }" +
        "  var origSetTimeout = window.setTimeout;" +
        "  window.setTimeout = function(cb, delay) {" +
        "    if (typeof cb !== 'function') return origSetTimeout.apply(this, arguments);" +
        "    var args = slice.call(arguments, 2);" +
        "    return origSetTimeout(function() {" +
        "      try { return cb.apply(this, args); } catch (e) { captureRuntimeException(e, 'setTimeout'); throw e; }" +
        "    }, delay);" +
        "  };" +
        "  var origSetInterval = window.setInterval;" +
        "  window.setInterval = function(cb, delay) {" +
        "    if (typeof cb !== 'function') return origSetInterval.apply(this, arguments);" +
        "    var args = slice.call(arguments, 2);" +
        "    return origSetInterval(function() {" +
        "      try { return cb.apply(this, args); } catch (e) { captureRuntimeException(e, 'setInterval'); throw e; }" +
        "    }, delay);" +
        "  };" +
        "  if (typeof window.requestAnimationFrame === 'function') {" +
        "    var origRAF = window.requestAnimationFrame;" +
        "    window.requestAnimationFrame = function(cb) {" +
        "      if (typeof cb !== 'function') return origRAF.apply(this, arguments);" +
        "      return origRAF.call(this, function(ts) {" +
        "        try { return cb.call(this, ts); } catch (e) { captureRuntimeException(e, 'requestAnimationFrame'); throw e; }" +
        "      });" +
        "    };" +
        "  }" +
        "  function isErrorLike(r) {" +
        "    if (!r || typeof r !== 'object') return false;" +
        "    if (r instanceof Error) return true;" +
        "    var t = Object.prototype.toString.call(r);" +
        "    if (t === '[object Error]' || t === '[object DOMException]') return true;" +
        "    return typeof r.message === 'string' && r.message.length > 0;" +
        "  }" +
        "  function shouldReportRejection(r) {" +
        "    if (!isErrorLike(r)) return false;" +
        "    var name = String(r.name || '');" +
        "    var msg = String(r.message || '');" +
        "    if (!name && !msg) return false;" +
        "    var hay = (name + ' ' + msg).toLowerCase();" +
        "    if (/aborterror|aborted|cancelled|canceled/.test(hay)) return false;" +
        "    return true;" +
        "  }" +
        "  window.onerror = function(msg, src, line, col, err) {" +
        "    var text = err && err.message ? String(err.message) : String(msg || '');" +
        "    if (text && text !== 'Script error.') {" +
        "      postToNative({ type: 'uncaught_exception', msg: text," +
        "                     src: src || '', line: line || 0, col: col || 0," +
        "                     stack: err && err.stack ? String(err.stack) : null });" +
        "    }" +
        "    if (typeof prevOnError === 'function') return prevOnError.apply(this, arguments);" +
        "    return false;" +
        "  };" +
        "  window.addEventListener('error', function(ev) {" +
        "    if (ev.target && ev.target !== window) return;" +
        "    var isEE = typeof ErrorEvent !== 'undefined'" +
        "      ? ev instanceof ErrorEvent" +
        "      : (typeof ev.message === 'string' && typeof ev.filename === 'string');" +
        "    if (!isEE) return;" +
        "    var err = ev.error;" +
        "    var text = err && err.message ? String(err.message) : String(ev.message || '');" +
        "    if (!text || text === 'Script error.') return;" +
        "    if (ev.defaultPrevented) return;" +
        "    postToNative({ type: 'error_event', msg: text," +
        "                   src: ev.filename || '', line: ev.lineno || 0, col: ev.colno || 0," +
        "                   stack: err && err.stack ? String(err.stack) : null });" +
        "  }, true);" +
        "  window.addEventListener('unhandledrejection', function(ev) {" +
        "    var r = ev.reason;" +
        "    if (!shouldReportRejection(r)) return;" +
        "    postToNative({ type: 'unhandled_rejection'," +
        "                   msg: r && r.message ? String(r.message) : String(r)," +
        "                   src: 'unhandledrejection', line: 0, col: 0," +
        "                   stack: r && r.stack ? String(r.stack) : null });" +
        "  });" +
        "})();";
}
