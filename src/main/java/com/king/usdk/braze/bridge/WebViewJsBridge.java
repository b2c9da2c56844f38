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
 * <p>The bridge is injected by attaching a web message listener (or, where the WebView has
 * none, a {@code @JavascriptInterface}-annotated object) to the WebView and injecting a JS API
 * as {@code window._usdk}.</p>
 *
 * <h3>Data Flow:</h3>
 * <pre>
 * WebView (top-level frame)
 *   → window._usdk.callNative(method, args)     [JS API]
 *     → UsdkBridge.postMessage(payloadJson)      [web message listener, top-level frame only]
 *       or UsdkBridge._invokeNative(payloadJson) [Java @JavascriptInterface]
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
    private ScriptHandler mReadyScriptHandler;
    private WebView mWebViewRef;


    public WebViewJsBridge(long nativePtr) {
        mNativePtr = nativePtr;
    }

    /**
     * Attaches the bridge to a WebView, registering the web message listener or the
     * {@code @JavascriptInterface} annotated object and injecting the JS bridge script.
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
        if (WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER)) {
            // Unlike a JavaScript interface, a message listener tells the frame: only the top-level
            // frame, where the bridge script runs, reaches native code.
            WebViewCompat.addWebMessageListener(webView, "UsdkBridge", Collections.singleton("*"),
                    (view, message, sourceOrigin, isMainFrame, replyProxy) -> {
                        if (isMainFrame) {
                            _invokeNative(message.getData());
                        }
                    });
        } else {
            webView.addJavascriptInterface(this, "UsdkBridge");
        }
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
        ScriptHandler readyScriptHandler = mReadyScriptHandler;
        mReadyScriptHandler = null;
        mPendingCallbacks.clear();
        cleanupForWebview(webView);
        mMainHandler.post(() -> {
            if (scriptHandler != null) {
                scriptHandler.remove();
            }
            if (readyScriptHandler != null) {
                readyScriptHandler.remove();
            }
            if (WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER)) {
                WebViewCompat.removeWebMessageListener(webView, "UsdkBridge");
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
                    "    _ready: false," +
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
                    "        if (UsdkBridge.postMessage) { UsdkBridge.postMessage(payload); } else { UsdkBridge._invokeNative(payload); }" +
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

    private static final String READY_SCRIPT = "if (window._usdk) { window._usdk._setReady(); }";

    // =========================================================================
    // Methods called from JavaScript and from native (JNI)
    // =========================================================================

    /**
     * Called from the web page's JavaScript via {@code window._usdk.callNative}, through the
     * web message listener or directly.
     *
     * @param requestJson JSON with format: {"method":"...","args":{...},"callbackId":N}
     */
    @JavascriptInterface
    public void _invokeNative(String requestJson) {
        long nativePtr = mNativePtr;
        if (nativePtr == 0) {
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
            nativeHandleCall(nativePtr, method, args, callbackId);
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
                webView.evaluateJavascript(READY_SCRIPT, null);
            });
        }
    }

    /**
     * Binds the WebView to the bridge on the native side and signals readiness.
     *
     * @param webView the WebView to bind
     */
    public void bindWebViewToNativeSide(WebView webView) {
        long nativePtr = mNativePtr;
        if (nativePtr == 0 || webView == null) {
            return;
        }
        nativeBindWebViewToBridge(nativePtr, webView, this);
        // A document that starts after this point gets the bridge script and then this ready call,
        // as the one below reaches only the current document.
        if (mReadyScriptHandler == null && WebViewFeature.isFeatureSupported(WebViewFeature.DOCUMENT_START_SCRIPT)) {
            mReadyScriptHandler = WebViewCompat.addDocumentStartJavaScript(
                    webView, READY_SCRIPT, Collections.singleton("*"));
        }
        signalReady();
    }

    /**
     * Notifies native code that the WebView is being cleaned up.
     *
     * @param webView the WebView being cleaned up
     */
    public void cleanupForWebview(WebView webView) {
        long nativePtr = mNativePtr;
        if (nativePtr == 0 || webView == null) {
            return;
        }
        nativeCleanupForWebview(nativePtr, webView);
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
