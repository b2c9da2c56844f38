/*
 * Stand-in for the game engine's side of WebViewJsBridge's native methods (a Robolectric shadow): it records and
 * prints each call, keeps the bridge bound to each native pointer, and answers a call through that bridge's
 * sendResult with the result the example or test gave for the method (an error when it gave none).
 */
package com.king.usdk.braze.bridge;

import android.webkit.WebView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(WebViewJsBridge.class)
public class ShadowWebViewJsBridge {

    /** Each native call received, in order. */
    public static final List<String> calls = new ArrayList<>();
    private static final Map<Long, WebViewJsBridge> boundBridges = new HashMap<>();
    private static final Map<String, String> results = new HashMap<>();

    /** Sets the JSON result the engine gives to calls of this method. */
    public static void answer(String method, String resultJson) {
        results.put(method, resultJson);
    }

    /** Forgets the calls, bindings and answers (between tests). */
    public static void reset() {
        calls.clear();
        boundBridges.clear();
        results.clear();
    }

    private static void record(String call) {
        calls.add(call);
        System.out.println("engine: " + call);
    }

    @Implementation
    protected void nativeHandleCall(long nativePtr, String method, String args, long callbackId) {
        record("nativeHandleCall(" + nativePtr + ", " + method + ", " + args + ", " + callbackId + ")");
        WebViewJsBridge bridge = boundBridges.get(nativePtr);
        if (bridge != null) {
            String result = results.get(method);
            bridge.sendResult(callbackId, result != null, result, result != null ? null : "Unknown method: " + method);
        }
    }

    @Implementation
    protected void nativeBindWebViewToBridge(long nativePtr, WebView webView, WebViewJsBridge bridge) {
        record("nativeBindWebViewToBridge(" + nativePtr + ")");
        boundBridges.put(nativePtr, bridge);
    }

    @Implementation
    protected void nativeCleanupForWebview(long nativePtr, WebView webView) {
        record("nativeCleanupForWebview(" + nativePtr + ")");
        boundBridges.remove(nativePtr);
    }
}
