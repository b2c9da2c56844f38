/*
 * Checks that the view factory registered with BrazeInAppMessageManager builds an HTML message
 * view whose WebView carries the given WebViewJsBridge under "UsdkBridge". The same WebView must
 * carry the WebViewErrorMonitor both as the "UsdkErrorMonitor" interface and as its WebViewClient.
 * The test also expects the bridge to be bound to the engine once with its id, 42. It then expects
 * three scripts to run in order on the main looper: the one defining window._usdk, the ready call,
 * and the one that sets _usdkRuntimeHooked.
 */
package com.king.usdk.braze;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;

import com.braze.models.inappmessage.InAppMessageHtml;
import com.braze.ui.inappmessage.BrazeInAppMessageManager;
import com.braze.ui.inappmessage.views.InAppMessageHtmlBaseView;
import com.king.usdk.braze.bridge.ShadowWebViewJsBridge;
import com.king.usdk.braze.bridge.WebViewJsBridge;
import com.king.usdk.braze.errormonitor.WebViewErrorMonitor;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class CustomInAppMessageViewFactoryTest {

    @Test
    public void htmlMessageViewCarriesBridgeAndMonitor() {
        // ShadowWebViewJsBridge.calls is static, so it is reset first to make the exact-list
        // assertion see only this test's bind call.
        ShadowWebViewJsBridge.reset();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        WebViewJsBridge bridge = new WebViewJsBridge(42L);
        WebViewErrorMonitor monitor = new WebViewErrorMonitor(null);
        BrazeInAppMessageManager braze = BrazeInAppMessageManager.getInstance();
        // The factory is set on the manager's singleton, so it stays registered for anything else
        // that uses the same instance.
        braze.setCustomInAppMessageViewFactory(new CustomInAppMessageViewFactory(bridge, monitor));
        InAppMessageHtml message = new InAppMessageHtml();
        message.setMessage("<html><body>Offer</body></html>");

        // The view comes through the manager's lookup rather than from the factory directly, so
        // the test also proves the registration took effect.
        View view = braze.getInAppMessageViewFactory(message).createInAppMessageView(activity, message);

        WebView webView = ((InAppMessageHtmlBaseView) view).getMessageWebView();
        assertSame(bridge, shadowOf(webView).getJavascriptInterface("UsdkBridge"));
        assertSame(monitor, shadowOf(webView).getJavascriptInterface("UsdkErrorMonitor"));
        assertSame(monitor, webView.getWebViewClient());
        assertEquals(List.of("nativeBindWebViewToBridge(42)"), ShadowWebViewJsBridge.calls);
        // The scripts are queued on the main looper and run only when it is drained, after the
        // view exists. Their indices follow the order in which they ran.
        List<String> scripts = evaluatedScripts(webView);
        assertTrue(scripts.get(0).contains("window._usdk = {"));
        assertEquals("if (window._usdk) { window._usdk._setReady(); }", scripts.get(1));
        assertTrue(scripts.get(2).contains("window._usdkRuntimeHooked = true;"));
    }

    /** Runs the main looper's tasks one by one and returns each script the WebView evaluated. */
    private static List<String> evaluatedScripts(WebView webView) {
        List<String> scripts = new ArrayList<>();
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        String last = null;
        // Tasks run one at a time because getLastEvaluatedJavascript keeps only the latest script.
        // Idling the looper in one step would lose all but the last.
        while (!looper.isIdle()) {
            looper.runOneTask();
            String script = shadowOf(webView).getLastEvaluatedJavascript();
            // Compares references, not text, so a task that evaluated nothing leaves the same
            // object and adds no entry.
            if (script != last) {
                scripts.add(script);
                last = script;
            }
        }
        return scripts;
    }
}
