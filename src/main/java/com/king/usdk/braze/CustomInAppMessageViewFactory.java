package com.king.usdk.braze;

import android.app.Activity;
import android.os.Build;
import android.view.View;
import android.webkit.WebView;

import com.braze.models.inappmessage.IInAppMessage;
import com.braze.ui.inappmessage.BrazeInAppMessageManager;
import com.braze.ui.inappmessage.IInAppMessageViewFactory;
import com.braze.ui.inappmessage.views.InAppMessageHtmlBaseView;
import com.king.usdk.braze.bridge.WebViewJsBridge;
import com.king.usdk.braze.errormonitor.WebViewErrorMonitor;

/**
 * Custom IInAppMessageViewFactory that wraps the SDK's default factory and attaches
 * the WebViewJsBridge to the WebView created for HTML In-App Messages, enabling
 * 2-way JavaScript <-> native communication.
 *
 * <p>When the page's JavaScript calls {@code window._usdk.callNative(...)}, the flow is:
 * page JS → {@code UsdkBridge._invokeNative} (@JavascriptInterface on WebViewJsBridge)
 * → JNI → native code. Native code sends results back via {@link WebViewJsBridge#sendResult},
 * which executes JavaScript on the WebView to settle the {@code callNative()} Promise.</p>
 *
 * <p>Attaching the same WebView again is a no-op; attaching a different WebView first
 * detaches the previous one and clears its pending callbacks.</p>
 */
public class CustomInAppMessageViewFactory implements IInAppMessageViewFactory {

    private final WebViewJsBridge mBridge;
    private final WebViewErrorMonitor mWebViewErrorMonitor;

    /**
     * Creates a CustomInAppMessageViewFactory.
     *
     * @param bridge the WebViewJsBridge to attach to WebViews created for in-app messages,
     *               or null if JS-native communication is not needed
     * @param webViewErrorMonitor the WebViewErrorMonitor for detecting WebView errors
     */
    public CustomInAppMessageViewFactory(WebViewJsBridge bridge, WebViewErrorMonitor webViewErrorMonitor) {
        mBridge = bridge;
        mWebViewErrorMonitor = webViewErrorMonitor;
    }

    /**
     * Retrieves the WebView inside a Braze HTML IAM view.
     */
    private WebView retrieveWebView(View view) {
        if (view instanceof InAppMessageHtmlBaseView) {
            return ((InAppMessageHtmlBaseView) view).getMessageWebView();
        }
        return null;
    }

    @Override
    public View createInAppMessageView(Activity activity, IInAppMessage inAppMessage) {
        // Delegate to the SDK's default factory for actual view creation
        View view = BrazeInAppMessageManager.getInstance()
                .getDefaultInAppMessageViewFactory(inAppMessage)
                .createInAppMessageView(activity, inAppMessage);

        if (view == null) {
            return null;
        }

        WebView webView = retrieveWebView(view);
        if (webView != null) {
            if (mBridge != null) {
                mBridge.attachToWebView(webView);
                mBridge.setWebViewReference(webView);
                mBridge.bindWebViewToNativeSide(webView);
            }
            if (mWebViewErrorMonitor != null) {
                mWebViewErrorMonitor.attachToWebView(webView);
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                    if (view instanceof InAppMessageHtmlBaseView) {
                        ((InAppMessageHtmlBaseView) view).setHtmlPageFinishedListener(
                                () -> mWebViewErrorMonitor.onBrazePageFinished(webView));
                    }
                }
            }
        }

        return view;
    }
}
