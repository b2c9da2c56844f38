package com.king.usdk.braze.bridge;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import androidx.webkit.ScriptHandler;
import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewFeature;

import java.util.Collections;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * WebView-to-native communication bridge using {@code @JavascriptInterface}.
 *
 * <p>The bridge is injected by attaching a {@code @JavascriptInterface}-annotated
 * object to the WebView and injecting a JS API as {@code window._usdk}.</p>
 *
 * <h3>Data Flow:</h3>
 * <pre>
 * WebView (top-level frame)
 *   → window._usdk.callNative(method, args)     [JS API]
 *     → UsdkBridge._invokeNative(payloadJson)    [Java @JavascriptInterface]
 *       → JNI: nativeHandleCall()
 *
 * Native response:
 *   sendResult()
 *     → WebView.evaluateJavascript()
 *       → window._usdk._handleCallback() settles the Promise in JS
 * </pre>
 */
public class WebViewJsBridge {

    private static class PendingCallback {
        final long callbackId;
        final long timestamp;

        PendingCallback(long callbackId) {
            this.callbackId = callbackId;
            this.timestamp = System.currentTimeMillis();
        }
    }

    private final Handler mMainHandler = new Handler(Looper.getMainLooper());

    private final Map<Long, PendingCallback> mPendingCallbacks = new ConcurrentHashMap<>();

    private volatile long mNativePtr; // Native pointer, accessed on multiple threads

    private ScriptHandler mDocumentStartScriptHandler;
    private WebView mWebViewRef;


    public WebViewJsBridge(long nativePtr) {
        mNativePtr = nativePtr;
    }

    /**
     * Attaches the bridge to a WebView, registering the {@code @JavascriptInterface}
     * annotated object and injecting the JS bridge script.
     */
    public void attachToWebView(WebView webView) {
        WebView currentWebView;
        synchronized (this) {
            currentWebView = mWebViewRef;
        }
        if (currentWebView == webView) {
            return;
        }
        if (currentWebView != null) {
            detachFromWebView();
        }
        synchronized (this) {
            mWebViewRef = webView;
        }
        webView.getSettings().setJavaScriptEnabled(true);
        webView.addJavascriptInterface(this, "UsdkBridge");
        if (WebViewFeature.isFeatureSupported(WebViewFeature.DOCUMENT_START_SCRIPT)) {
            mDocumentStartScriptHandler =
                    WebViewCompat.addDocumentStartJavaScript(
                            webView,
                            BRIDGE_SCRIPT,
                            Collections.singleton("*")
                    );
        }
        injectBridgeScript(webView);
    }

    public void detachFromWebView() {
        final WebView webView;
        synchronized (this) {
            webView = mWebViewRef;
            mWebViewRef = null;
        }
        if (webView == null) {
            return;
        }
        ScriptHandler scriptHandler = mDocumentStartScriptHandler;
        mDocumentStartScriptHandler = null;
        mPendingCallbacks.clear();
        cleanupForWebview(webView);
        mMainHandler.post(() -> {
            if (scriptHandler != null) {
                scriptHandler.remove();
            }
            webView.removeJavascriptInterface("UsdkBridge");
        });
    }

    /**
     * Injects the bridge JavaScript into the currently loaded page.
     */
    private void injectBridgeScript(WebView view) {
        mMainHandler.post(() -> view.evaluateJavascript(BRIDGE_SCRIPT, null));
    }

    /**
     * JavaScript bridge API injected into the WebView.
     * Minimal API - allows apps to wait for bridge readiness and receive callbacks.
     */
    private static final String BRIDGE_SCRIPT =
            "(function() {" +
                    "  if (window !== window.top) return;" +
                    "  if (window._usdk) return;" +
                    "  window._usdk = {" +
                    "    _callbacks: {}," +
                    "    _nextId: 1," +
                    "    _ready: true," +
                    "    _readyCallbacks: []," +
                    "    onReady: function(callback) {" +
                    "      if (this._ready) {" +
                    "        callback();" +
                    "      } else {" +
                    "        this._readyCallbacks.push(callback);" +
                    "      }" +
                    "    }," +
                    "    _setReady: function() {" +
                    "      if (this._ready) return;" +
                    "      this._ready = true;" +
                    "      var callbacks = this._readyCallbacks;" +
                    "      this._readyCallbacks = [];" +
                    "      callbacks.forEach(function(cb) { cb(); });" +
                    "    }," +
                    "    callNative: function(method, args) {" +
                    "      var self = this;" +
                    "      return new Promise(function(resolve, reject) {" +
                    "        if (!self._ready) {" +
                    "          reject(new Error('Bridge not ready. Use onReady() to wait for initialization.'));" +
                    "          return;" +
                    "        }" +
                    "        var callbackId = self._nextId++;" +
                    "        self._callbacks[callbackId] = { resolve: resolve, reject: reject };" +
                    "        var payload = JSON.stringify({" +
                    "          method: method," +
                    "          args: args || {}," +
                    "          callbackId: callbackId" +
                    "        });" +
                    "        UsdkBridge._invokeNative(payload);" +
                    "      });" +
                    "    }," +
                    "    _handleCallback: function(callbackId, success, result, error) {" +
                    "      var cb = this._callbacks[callbackId];" +
                    "      if (cb) {" +
                    "        delete this._callbacks[callbackId];" +
                    "        if (success) {" +
                    "          cb.resolve(result ? JSON.parse(result) : null);" +
                    "        } else {" +
                    "          cb.reject(new Error(error || 'Unknown error'));" +
                    "        }" +
                    "      }" +
                    "    }" +
                    "  };" +
                    "})();";

    // =========================================================================
    // Methods called from JavaScript and from native (JNI)
    // =========================================================================

    /**
     * Called from the web page's JavaScript via {@code window._usdk.callNative}.
     *
     * @param requestJson JSON with format: {"method":"...","args":{...},"callbackId":N}
     */
    @JavascriptInterface
    public void _invokeNative(String requestJson) {
        if (mNativePtr == 0) {
            return;
        }
        try {
            JSONObject req = new JSONObject(requestJson);
            String method = req.getString("method");
            JSONObject argsObj = req.optJSONObject("args");
            String args = argsObj != null ? req.getJSONObject("args").toString() : "{}";
            long callbackId = req.getLong("callbackId");
            // Register pending callback
            mPendingCallbacks.put(callbackId, new PendingCallback(callbackId));
            // Dispatch to native code (the callbackId is used for response correlation)
            nativeHandleCall(mNativePtr, method, args, callbackId);
        } catch (JSONException e) {
            Log.e("WebViewJsBridge", "Invalid payload: " + requestJson, e);
        }
    }

    public void sendResult(long callbackId, boolean success, String result, String error) {
        PendingCallback callback = mPendingCallbacks.remove(callbackId);
        if (callback == null) {
            return;
        }

        // Execute JavaScript to settle the callNative promise
        String script = String.format(
                "if (window._usdk) { window._usdk._handleCallback(%d, %s, %s, %s); }",
                callbackId,
                success,
                result != null && !result.isEmpty() ? JSONObject.quote(result) : "null",
                error != null && !error.isEmpty() ? JSONObject.quote(error) : "null"
        );
        mMainHandler.post(() -> {
            executeJsOnWebView(script);
        });
    }

    // =========================================================================
    // Internal Helpers
    // =========================================================================

    private void executeJsOnWebView(String script) {
        WebView webView;
        synchronized (this) {
            webView = mWebViewRef;
        }
        if (webView != null) {
            webView.evaluateJavascript(script, null);
        }
    }

    /**
     * Sets the reference to the WebView that uses this bridge.
     * Called by CustomInAppMessageViewFactory when a WebView is created.
     *
     * @param webView The WebView instance
     */
    public synchronized void setWebViewReference(WebView webView) {
        mWebViewRef = webView;
    }

    /**
     * Evaluates JavaScript in the WebView on the main thread.
     *
     * @param script JavaScript code to evaluate
     */
    public void evaluateJavaScript(String script) {
        mMainHandler.post(() -> executeJsOnWebView(script));
    }

    /**
     * Signals that the bridge is ready by calling window._usdk._setReady().
     * This is called after the WebView has been bound on the native side.
     */
    public void signalReady() {
        WebView webView;
        synchronized (this) {
            webView = mWebViewRef;
        }
        if (webView != null) {
            mMainHandler.post(() -> {
                webView.evaluateJavascript(
                        "if (window._usdk) { window._usdk._setReady(); }", null
                );
            });
        }
    }

    /**
     * Binds the WebView to the bridge on the native side and signals readiness.
     *
     * @param webView the WebView to bind
     */
    public void bindWebViewToNativeSide(WebView webView) {
        if (mNativePtr == 0 || webView == null) {
            return;
        }
        nativeBindWebViewToBridge(mNativePtr, webView, this);
        signalReady();
    }

    /**
     * Notifies native code that the WebView is being cleaned up.
     *
     * @param webView the WebView being cleaned up
     */
    public void cleanupForWebview(WebView webView) {
        if (mNativePtr == 0 || webView == null) {
            return;
        }
        nativeCleanupForWebview(mNativePtr, webView);
    }

    /**
     * Clears the native pointer, the pending callbacks and the WebView reference.
     */
    public void destroy() {
        mNativePtr = 0;
        mPendingCallbacks.clear();
        synchronized (this) {
            mWebViewRef = null;
        }
    }

    // =========================================================================
    // Native methods (implemented via JNI)
    // =========================================================================

    private native void nativeHandleCall(long nativePtr, String method, String args, long callbackId);

    private native void nativeBindWebViewToBridge(long nativePtr, WebView webView, WebViewJsBridge bridge);

    private native void nativeCleanupForWebview(long nativePtr, WebView webView);
}
