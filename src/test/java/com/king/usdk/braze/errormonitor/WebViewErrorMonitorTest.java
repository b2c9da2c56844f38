/*
 * Checks WebViewErrorMonitor with a listener that appends each report to events. Page errors
 * arrive through onRuntimeError as type 1 with their JSON passed on unchanged. A lost renderer
 * arrives as type 0 with a JSON of crashed and rendererPriority, followed by "dismiss".
 * attachToWebView puts the monitor's client on the WebView in place of any earlier one and
 * forwards page callbacks to it. detachFromWebView restores the earlier client and removes the
 * "UsdkErrorMonitor" interface.
 */
package com.king.usdk.braze.errormonitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WebViewErrorMonitorTest {

    /**
     * Entries are added in call order, so the assertions also check that the error report comes
     * before dismissAfterCrash.
     */
    private final List<String> events = new ArrayList<>();
    /**
     * JUnit builds a new test object per test, so each test starts with a fresh monitor, list and
     * WebView.
     */
    private final WebViewErrorMonitor monitor = new WebViewErrorMonitor(new WebViewErrorMonitor.Listener() {
        @Override
        public void onWebViewError(int errorType, String errorMessage) {
            events.add(errorType + " " + errorMessage);
        }

        @Override
        public void dismissAfterCrash() {
            events.add("dismiss");
        }
    });
    private final WebView webView = new WebView(RuntimeEnvironment.getApplication());

    /**
     * Builds the detail of a renderer that was stopped rather than crashed. didCrash false shows
     * up as "crashed":false, and the priority is copied into "rendererPriority".
     */
    private static RenderProcessGoneDetail killed(int priority) {
        return new RenderProcessGoneDetail() {
            @Override
            public boolean didCrash() {
                return false;
            }

            @Override
            public int rendererPriorityAtExit() {
                return priority;
            }
        };
    }

    @Test
    public void pageErrorReachesListenerAsRuntimeError() {
        monitor.attachToWebView(webView);
        String json = "{\"type\":\"error_event\",\"msg\":\"boom\",\"src\":\"a.js\",\"line\":3,\"col\":1,\"stack\":null}";

        monitor.onRuntimeError(json);
        // Idling the main looper lets any work posted by onRuntimeError run before the listener's
        // list is checked.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(List.of("1 " + json), events);
    }

    @Test
    public void rendererGoneIsReportedAsCrashThenDismissed() {
        monitor.attachToWebView(webView);

        // Returning true tells WebView that the app handled the lost renderer, so the platform
        // does not end the app's process.
        boolean handled = webView.getWebViewClient().onRenderProcessGone(webView, killed(2));

        assertTrue(handled);
        assertEquals(List.of("0 {\"crashed\":false,\"rendererPriority\":2}", "dismiss"), events);
    }

    @Test
    public void rendererGoneIsHandledOverThePlainClientThatDevicesGiveWhenNoneWasSet() {
        // A plain WebViewClient is set first, as some devices give when none was set. The monitor
        // must still handle the loss itself, return true and dismiss.
        webView.setWebViewClient(new WebViewClient());
        monitor.attachToWebView(webView);

        assertTrue(webView.getWebViewClient().onRenderProcessGone(webView, killed(2)));
        assertEquals("dismiss", events.get(1));
    }

    @Test
    public void forwardsToEarlierClientAndDetachPutsItBack() {
        List<String> seen = new ArrayList<>();
        WebViewClient earlier = new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                seen.add("finished " + url);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                seen.add("override " + url);
                return true;
            }
        };
        webView.setWebViewClient(earlier);
        monitor.attachToWebView(webView);

        WebViewClient client = webView.getWebViewClient();
        client.onPageFinished(webView, "https://a/");
        assertTrue(client.shouldOverrideUrlLoading(webView, "https://b/"));
        // Unlike the plain-client case, a subclassed earlier client makes the result false, yet
        // the listener still gets both the crash report with priority 1 and the dismiss.
        assertFalse(client.onRenderProcessGone(webView, killed(1)));
        assertEquals(List.of("finished https://a/", "override https://b/"), seen);
        assertEquals(List.of("0 {\"crashed\":false,\"rendererPriority\":1}", "dismiss"), events);

        monitor.detachFromWebView();

        // The very same earlier object comes back, not a copy, and the JavaScript interface is
        // gone.
        assertSame(earlier, webView.getWebViewClient());
        assertNull(shadowOf(webView).getJavascriptInterface("UsdkErrorMonitor"));
    }
}
