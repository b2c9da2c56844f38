package com.king.example;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.fragment.app.FragmentActivity;

import com.king.abm.internal.AbmAdPlayer;
import com.king.abm.internal.AbmHtmlFragment;
import com.king.abm.internal.AbmHtmlPage;
import com.king.abm.internal.AbmMixedChapterContent;
import com.king.abm.internal.AdProviderNameValuePairs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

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

    /**
     * The ad player's part: an HTML creative on disk becomes an AbmHtmlPage, which loads it with MRAID into its
     * WebView, shown by an AbmHtmlFragment. Robolectric runs no page script, so the WebView's callbacks are made here as a WebView makes them:
     * the page finishes, then the creative's MRAID calls arrive as navigations.
     */
    @Test
    public void htmlAdPage() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        File creative = new File(context.getCacheDir(), "creative.html");
        try (FileOutputStream out = new FileOutputStream(creative)) {
            out.write(("<html><head></head><body><a onclick=\"mraid.open('https://shop.example.test/')\">Play</a>"
                    + "<button onclick=\"mraid.close()\">X</button></body></html>").getBytes(StandardCharsets.UTF_8));
        }
        AbmAdPlayer player = new AbmAdPlayer() {
            @Override
            public void onPlayerDismissed(int code, String message) {
                System.out.println("html page: dismissed " + code + " " + message);
            }

            @Override
            public void onPlayerContentPreloadCompleted(int adIndex, int code, String message) {
                System.out.println("html page: preload completed, ad " + adIndex + ", code " + code + " " + message);
            }

            @Override
            public void onPlayerEvent(String event, Optional<AdProviderNameValuePairs> data) {
                System.out.println("html page: event " + event + data.map(d -> " url=" + d.getValue("url")).orElse(""));
            }
        };
        Map<String, String> customMap = new HashMap<>();
        customMap.put("ad_index", "0");
        customMap.put("content_file_path", creative.getPath());
        AbmHtmlPage page = new AbmHtmlPage(context, player, customMap);
        page.startAd();
        WebView webView = page.getWebView();
        for (int i = 0; i < 500 && shadowOf(webView).getWebViewClient() == null; i++) {
            Thread.sleep(10);
            shadowOf(getMainLooper()).idle();
        }
        String html = shadowOf(webView).getLastLoadDataWithBaseURL().data;
        System.out.println("html page: loading " + html.length() + " chars, MRAID first in the head: "
                + html.startsWith("<html><head><script"));
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        activity.getSupportFragmentManager().beginTransaction()
                .add(android.R.id.content, new AbmHtmlFragment(page)).commitNow();

        WebViewClient client = shadowOf(webView).getWebViewClient();
        client.onPageFinished(webView, AbmHtmlPage.BASE_HTTPS);
        client.shouldOverrideUrlLoading(webView, navigation("mraid://open?url=https%3A%2F%2Fshop.example.test%2F"));
        client.shouldOverrideUrlLoading(webView, navigation("mraid://close"));
        page.dispose();
        page.deleteInjectedFile();
    }

    private static WebResourceRequest navigation(String url) {
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return true; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return true; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return new HashMap<>(); }
        };
    }
}
