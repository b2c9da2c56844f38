/*
 * Drives WebViewJsBridge with id 5 against a Robolectric WebView. A page call passed to
 * _invokeNative must reach the engine with the bridge id, method, args and callback id. The
 * engine's answer must come back into the page as a _handleCallback script. Scripts are posted to
 * the main looper, so every read idles it first.
 */
package com.king.usdk.braze.bridge;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.WebView;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WebViewJsBridgeTest {

    /**
     * The bridge is a field, so JUnit builds a new one for each test. The id 5 reappears in every
     * expected engine call.
     */
    private final WebViewJsBridge bridge = new WebViewJsBridge(5L);
    private WebView webView;

    @Before
    public void attach() {
        ShadowWebViewJsBridge.reset();
        webView = new WebView(RuntimeEnvironment.getApplication());
        bridge.attachToWebView(webView);
        // Idling here runs any script queued by attachToWebView, so a test's first lastScript call
        // starts from a settled state.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String lastScript() {
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(webView).getLastEvaluatedJavascript();
    }

    @Test
    public void pageCallReachesEngineAndItsResultSettlesInPage() {
        bridge.bindWebViewToNativeSide(webView);
        assertEquals("if (window._usdk) { window._usdk._setReady(); }", lastScript());

        // After answer registers "{\"b\":2}" for method "m", the expected callback carries that
        // text as an escaped JavaScript string, with callback id 7, success true and a null error.
        ShadowWebViewJsBridge.answer("m", "{\"b\":2}");
        bridge._invokeNative("{\"method\":\"m\",\"args\":{\"a\":1},\"callbackId\":7}");

        assertEquals(List.of("nativeBindWebViewToBridge(5)", "nativeHandleCall(5, m, {\"a\":1}, 7)"),
                ShadowWebViewJsBridge.calls);
        assertEquals("if (window._usdk) { window._usdk._handleCallback(7, true, \"{\\\"b\\\":2}\", null); }",
                lastScript());
    }

    @Test
    public void resultForUnknownCallbackEvaluatesNothing() {
        String before = lastScript();

        // Id 99 was never handed out by an _invokeNative call, so no script may be evaluated and
        // the last one must stay as it was.
        bridge.sendResult(99L, true, "{}", null);

        assertEquals(before, lastScript());
    }
}
