package com.king.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebView;

import com.braze.models.inappmessage.InAppMessageHtml;
import com.braze.ui.inappmessage.BrazeInAppMessageManager;
import com.braze.ui.inappmessage.views.InAppMessageHtmlBaseView;
import com.king.abm.internal.AbmMixedChapterContent;
import com.king.usdk.braze.CustomInAppMessageViewFactory;
import com.king.usdk.braze.bridge.ShadowWebViewJsBridge;
import com.king.usdk.braze.bridge.WebViewJsBridge;
import com.king.usdk.braze.errormonitor.WebViewErrorMonitor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Plays the game's native engine under Robolectric: one method a module creates the module's classes as the
 * engine does and prints what comes back. Run: mvn -B test -Dtest=HostExample
 */
@RunWith(RobolectricTestRunner.class)
public class HostExample {

    @Test
    public void mixedChapterContent() {
        AbmMixedChapterContent video = new AbmMixedChapterContent("/ads/clip.mp4", "15", null, null);
        AbmMixedChapterContent gif = new AbmMixedChapterContent("/ads/loop.gif", "5", null, true, "fit", null);
        System.out.println("mixed chapter: " + video.getMediaPath() + " is " + video.getType()
                + ", " + gif.getMediaPath() + " is " + gif.getType() + " (" + gif.getAspectMode() + ")");
    }

    @Test
    public void brazeHtmlInAppMessage() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        WebViewErrorMonitor.Listener listener = new WebViewErrorMonitor.Listener() {
            @Override
            public void onWebViewError(int errorType, String errorMessage) {
                System.out.println("braze: web view error " + errorType + " " + errorMessage);
            }

            @Override
            public void dismissAfterCrash() {
                System.out.println("braze: dismiss after crash");
            }
        };
        BrazeInAppMessageManager.getInstance().setCustomInAppMessageViewFactory(
                new CustomInAppMessageViewFactory(new WebViewJsBridge(0x42L), new WebViewErrorMonitor(listener)));
        InAppMessageHtml message = new InAppMessageHtml();
        message.setMessage("<html><body><button>Claim</button></body></html>");
        View view = BrazeInAppMessageManager.getInstance().getInAppMessageViewFactory(message)
                .createInAppMessageView(activity, message);
        WebView webView = ((InAppMessageHtmlBaseView) view).getMessageWebView();
        System.out.println("braze: " + view.getClass().getSimpleName() + ", client "
                + webView.getWebViewClient().getClass().getSimpleName());

        // The page's JS calls window._usdk.callNative('getBoosters', {level: 12}); the engine answers it
        ShadowWebViewJsBridge.answer("getBoosters", "{\"hammer\":3}");
        WebViewJsBridge pageBridge = (WebViewJsBridge) shadowOf(webView).getJavascriptInterface("UsdkBridge");
        pageBridge._invokeNative("{\"method\":\"getBoosters\",\"args\":{\"level\":12},\"callbackId\":1}");
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("braze: page evaluates " + shadowOf(webView).getLastEvaluatedJavascript());

        // The page's error hook reports an uncaught error, then the renderer goes away
        ((WebViewErrorMonitor) shadowOf(webView).getJavascriptInterface("UsdkErrorMonitor")).onRuntimeError(
                "{\"type\":\"uncaught_exception\",\"msg\":\"x is undefined\",\"src\":\"\",\"line\":4,\"col\":9}");
        shadowOf(Looper.getMainLooper()).idle();
        boolean handled = webView.getWebViewClient().onRenderProcessGone(webView, new RenderProcessGoneDetail() {
            @Override
            public boolean didCrash() {
                return true;
            }

            @Override
            public int rendererPriorityAtExit() {
                return 2;
            }
        });
        System.out.println("braze: renderer loss handled " + handled);
    }
}
