/*
 * Robolectric tests of AbmHtmlPage as the ad player drives it. Each test builds settings with a
 * temporary creative file, creates the page with a recording Player and calls startAd. It runs the
 * main looper, then plays WebViewClient callbacks by hand. RecordingWebView keeps every
 * evaluateJavascript script with its callback, and Player records each AbmAdPlayer call as one
 * text line, so results are checked as exact lists. The tests cover inline and file loading with
 * MRAID injected, missing content or MRAID, load errors and timeouts, and creative commands. They
 * also cover end-card click filtering and one verification impression per visible session.
 */
package com.king.abm.internal;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Resources;
import android.net.Uri;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.fragment.app.FragmentActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowWebView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

/** AbmHtmlPage as the ad player drives it, with the WebView's callbacks played as a WebView makes them. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AbmHtmlPageTest.RecordingWebView.class)
public class AbmHtmlPageTest {

    /**
     * The tests check that the injected scripts land before this creative's title and that its
     * body ends the served page unchanged.
     */
    private static final String CREATIVE = "<html><head><title>ad</title></head><body><p>creative</p></body></html>";
    private final Context context = RuntimeEnvironment.getApplication();
    private final Player player = new Player();

    @Test
    public void inlineCreativeLoadsWithMraidAtDocumentStartAndReportsLoaded() throws Exception {
        AbmHtmlPage page = start(settings());
        ShadowWebView.LoadDataWithBaseURL load = shadow(page).getLastLoadDataWithBaseURL();
        // Inline mode loads the HTML as data under BASE_HTTPS rather than from a URL.
        assertEquals(AbmHtmlPage.BASE_HTTPS, load.baseUrl);
        assertTrue(load.data.startsWith("<html><head><script"));
        // This pins the MRAID definition ahead of the creative's own head content.
        assertTrue(load.data.indexOf("window.mraid = {") < load.data.indexOf("<title>"));

        client(page).onPageFinished(page.getWebView(), AbmHtmlPage.BASE_HTTPS);
        // An HTTP error on a subresource, not the main frame, arriving after the finish leaves the
        // result alone: only the single success preload follows.
        client(page).onReceivedHttpError(page.getWebView(), request("https://track.example.test/px", false),
                new WebResourceResponse("text/plain", "UTF-8", 404, "Not Found", null, null));
        // Preload text is ad_index, code and message, here 2 from settings, code 0 and an empty
        // message.
        assertEquals(List.of("preload 2 0 "), player.calls);
        // On finish the page is expected to evaluate exactly this script text, so any change to it
        // fails the test.
        assertTrue(shadow(page).scripts.contains(
                "(function(){if(!window.mraid||!mraid._setReady)return false;mraid._setReady(false);return true;})()"));
    }

    @Test
    public void fileModeLoadsTheInjectedFileThroughTheVirtualUrl() throws Exception {
        Map<String, String> settings = settings();
        // webview_load_file switches to loading ASSET_URL, which shouldInterceptRequest then
        // serves from an injected copy of the content file.
        settings.put("webview_load_file", "true");
        AbmHtmlPage page = start(settings);
        assertEquals(AbmHtmlPage.ASSET_URL, shadow(page).getLastLoadedUrl());

        WebResourceResponse response = client(page).shouldInterceptRequest(page.getWebView(),
                request(AbmHtmlPage.ASSET_URL, true));
        String served = read(response.getData());
        assertTrue(served.startsWith("<html><head><script") && served.contains("window.__MRAID_INJECTED__ = true;"));
        assertTrue(served.endsWith("<p>creative</p></body></html>"));
        // The injected copy sits next to the content file with .injected.html appended, and
        // deleteInjectedFile removes it.
        File injected = new File(settings.get("content_file_path") + ".injected.html");
        assertTrue(injected.exists());
        page.deleteInjectedFile();
        assertFalse(injected.exists());
        client(page).onPageFinished(page.getWebView(), AbmHtmlPage.ASSET_URL);
    }

    @Test
    public void missingContentFailsWithCode3() throws Exception {
        Map<String, String> settings = settings();
        // The first start has no content_file_path at all and the second points to a file that
        // does not exist. Both fail with code 3, each with its own message.
        settings.remove("content_file_path");
        start(settings);
        settings.put("content_file_path", new File(context.getCacheDir(), "none.html").getPath());
        start(settings);
        assertEquals(List.of("preload 2 3 Media path is empty.", "preload 2 3 Unable to load content file"),
                player.calls);
    }

    @Test
    public void loadFailuresBeforeTheFinishFailWithCode6Once() throws Exception {
        AbmHtmlPage page = start(settings());
        WebViewClient client = client(page);
        // Of these main-frame errors before the finish, only the first is reported, as code 6 with
        // "Load error <code> : <description>". The second error and the later finish add nothing.
        client.onReceivedError(page.getWebView(), request(AbmHtmlPage.BASE_HTTPS, true), error(-2, "no host"));
        client.onReceivedError(page.getWebView(), request(AbmHtmlPage.BASE_HTTPS, true), error(-6, "refused"));
        client.onPageFinished(page.getWebView(), AbmHtmlPage.BASE_HTTPS);
        assertEquals(List.of("preload 2 6 Load error -2 : no host"), player.calls);

        player.calls.clear();
        Map<String, String> settings = settings();
        // With the loading timeout set to 1 and no finish played, the page reports code 6 on its
        // own.
        settings.put("webview_loading_timeout", "1");
        start(settings);
        await(() -> !player.calls.isEmpty());
        assertEquals(List.of("preload 2 6 Webview loading timeout"), player.calls);

        player.calls.clear();
        // dispose right after start is expected to cancel that timeout, so after 1300 ms of real
        // waiting no result has arrived.
        start(settings).dispose();
        Thread.sleep(1300);
        assertEquals(List.of(), player.calls);
    }

    @Test
    public void unreadableMraidFailsTheInlineLoadWithCode3AndLoadsNothing() throws Exception {
        Resources app = context.getResources();
        // These resources throw for the abm_mraid raw resource and are handed in through a
        // ContextWrapper, so reading MRAID fails.
        Resources noMraid = new Resources(app.getAssets(), app.getDisplayMetrics(), app.getConfiguration()) {
            @Override
            public InputStream openRawResource(int id) {
                if (id == com.king.abm.R.raw.abm_mraid) throw new NotFoundException("abm_mraid");
                return super.openRawResource(id);
            }
        };
        AbmHtmlPage page = new AbmHtmlPage(new ContextWrapper(context) {
            @Override
            public Resources getResources() {
                return noMraid;
            }
        }, player, settings());
        page.startAd();
        await(() -> !player.calls.isEmpty());
        // Failing to read MRAID ends the inline load with code 3, and no data is loaded into the
        // WebView.
        assertEquals(List.of("preload 2 3 Unable to inject MRAID. Resource failure."), player.calls);
        assertNull(shadow(page).getLastLoadDataWithBaseURL());
    }

    @Test
    public void creativeCommandsReachThePlayerAsEvents() throws Exception {
        AbmHtmlPage page = start(settings());
        WebViewClient client = client(page);
        client.onPageFinished(page.getWebView(), AbmHtmlPage.BASE_HTTPS);
        for (String command : new String[]{"mraid://open?url=https%3A%2F%2Fshop.example.test%2Fitem",
                "mraid://close", "abm://ctaClick?url=https%3A%2F%2Fshop.example.test%2Fcta", "abm://reward",
                "abm://engagement?type=swipe"}) {
            assertTrue(client.shouldOverrideUrlLoading(page.getWebView(), request(command, true)));
        }
        assertFalse(client.shouldOverrideUrlLoading(page.getWebView(), request("https://example.invalid/2.html", true)));
        // open and ctaClick each report track_cta_click first, then open_url with the decoded url.
        // close, reward and engagement become close, reward_now and engagement with its type.
        assertEquals(List.of("preload 2 0 ", "event track_cta_click", "event open_url https://shop.example.test/item",
                "event close", "event track_cta_click", "event open_url https://shop.example.test/cta",
                "event reward_now", "event engagement swipe"), player.calls);
    }

    @Test
    public void endCardClicksAreFilteredAndThrottled() throws Exception {
        Map<String, String> settings = settings();
        settings.put("is_end_card", "true");
        AbmHtmlPage page = start(settings);
        client(page).onPageFinished(page.getWebView(), AbmHtmlPage.BASE_HTTPS);
        player.calls.clear();
        // is_end_card registers the abmHtmlClickBridge JavaScript interface, which receives each
        // click as a JSON string.
        HtmlClickBridge clicks = (HtmlClickBridge) shadow(page).getJavascriptInterface("abmHtmlClickBridge");
        clicks.onHtmlClick("{\"tagName\":\"BODY\"}");
        clicks.onHtmlClick("{\"tagName\":\"A\",\"creativeReportsClicks\":true,\"mraidReady\":true}");
        clicks.onHtmlClick("{\"tagName\":\"DIV\",\"creativeReportsClicks\":true,\"mraidReady\":false}");
        // Only two of the five clicks yield html_end_card_click. The clock steps of 499 ms and
        // then 1 ms place the last two clicks either side of a 500 ms gap from the first three.
        ShadowSystemClock.advanceBy(Duration.ofMillis(499));
        clicks.onHtmlClick("{\"tagName\":\"DIV\"}");
        ShadowSystemClock.advanceBy(Duration.ofMillis(1));
        clicks.onHtmlClick("{\"tagName\":\"IMG\"}");
        assertEquals(List.of("event html_end_card_click", "event html_end_card_click"), player.calls);
    }

    @Test
    public void verifiedAdGetsOneImpressionWhileVisibleAndDisposeFinishesTheSession() throws Exception {
        Map<String, String> settings = settings();
        // The ad_verification JSON lists one vendor script. The page is expected to add an OMID
        // part and a script tag carrying the vendor key and params.
        settings.put("ad_verification", "{\"verifications\":[{\"vendorKey\":\"vendor-a\","
                + "\"jsResource\":\"https://verify.example.test/omid.js\",\"params\":\"p=1\"}]}");
        AbmHtmlPage page = start(settings);
        String data = shadow(page).getLastLoadDataWithBaseURL().data;
        assertTrue(data.contains("window.__OMID_INJECTED__ = true;\n// Plain stand-in for the IAB Open Measurement"));
        assertTrue(data.contains("<script type=\"text/javascript\" src=\"https://verify.example.test/omid.js\" async "
                + "data-vendor-key=\"vendor-a\" data-verification-parameters=\"p=1\"></script>"));
        client(page).onPageFinished(page.getWebView(), AbmHtmlPage.BASE_HTTPS);

        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        activity.getSupportFragmentManager().beginTransaction()
                .add(android.R.id.content, new AbmHtmlFragment(page)).commitNow();
        // Robolectric never shows the window: show it as the view root does, the probe then runs
        View window = activity.getWindow().getDecorView();
        window.dispatchWindowVisibilityChanged(View.VISIBLE);
        RecordingWebView webView = shadow(page);
        // The page's probe script is found by its __OMID_INJECTED__ text, and its callback is
        // answered with a quoted JSON string, as evaluateJavascript returns. A status with OMID
        // and MRAID both ready leads to the impression.
        webView.callbacks.get(webView.indexOf("__OMID_INJECTED__")).onReceiveValue(JSONObject.quote(
                "{\"omid\":{\"injected\":true,\"hasOmidGlobal\":true},\"mraid\":{\"injected\":true,"
                + "\"hasMraidObject\":true,\"state\":\"default\",\"ready\":true}}"));
        // Hiding and then showing the window again must not repeat the impression, so exactly one
        // publish is counted.
        window.dispatchWindowVisibilityChanged(View.GONE);
        window.dispatchWindowVisibilityChanged(View.VISIBLE);
        assertEquals(1, Collections.frequency(webView.scripts, "window.omidBridge&&omidBridge.publish('impression')"));

        // dispose is expected to publish sessionFinish to the verification bridge.
        page.dispose();
        assertTrue(webView.scripts.contains("window.omidBridge&&omidBridge.publish('sessionFinish')"));
    }

    // ---- the player and the WebView side ----

    static class Player implements AbmAdPlayer {
        /**
         * A synchronized list, since results such as the timeout may be added off the test thread
         * while the test reads them.
         */
        final List<String> calls = Collections.synchronizedList(new ArrayList<>());

        @Override
        public void onPlayerDismissed(int code, String message) {
            calls.add("dismissed " + code + " " + message);
        }

        @Override
        public void onPlayerContentPreloadCompleted(int adIndex, int code, String message) {
            calls.add("preload " + adIndex + " " + code + " " + message);
        }

        @Override
        public void onPlayerEvent(String event, Optional<AdProviderNameValuePairs> data) {
            // Events with data show its url value, or its event value when there is no url, after
            // the name. Events without data show the name alone.
            calls.add("event " + event + data.map(d -> " " + d.getValue("url", d.getValue("event"))).orElse(""));
        }
    }

    /** Keeps every evaluateJavascript call with its callback (the plain shadow keeps the last one). */
    @Implements(WebView.class)
    public static class RecordingWebView extends ShadowWebView {
        final List<String> scripts = new ArrayList<>();
        final List<ValueCallback<String>> callbacks = new ArrayList<>();

        @Implementation
        @Override
        protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            // Calling super keeps the plain shadow's own record of the last script as well.
            super.evaluateJavascript(script, callback);
            scripts.add(script);
            callbacks.add(callback);
        }

        /**
         * Returns the index of the first script containing part, so callbacks.get of that index
         * answers that script's callback.
         */
        int indexOf(String part) {
            for (int i = 0; i < scripts.size(); i++) if (scripts.get(i).contains(part)) return i;
            throw new AssertionError("no script with " + part);
        }
    }

    /**
     * Each call writes CREATIVE to a new temp file in the cache dir, so tests never share a
     * content file. The ad_index of 2 appears in every preload result.
     */
    private Map<String, String> settings() throws Exception {
        File creative = File.createTempFile("creative", ".html", context.getCacheDir());
        try (FileOutputStream out = new FileOutputStream(creative)) {
            out.write(CREATIVE.getBytes(StandardCharsets.UTF_8));
        }
        Map<String, String> settings = new HashMap<>();
        settings.put("ad_index", "2");
        settings.put("content_file_path", creative.getPath());
        return settings;
    }

    /** As the player: creates the page and starts it, then lets the main thread run until it loads or fails. */
    private AbmHtmlPage start(Map<String, String> settings) throws Exception {
        int before = player.calls.size();
        AbmHtmlPage page = new AbmHtmlPage(context, player, settings);
        page.startAd();
        // Waits until the player has a result or the WebView has a client, which means loading has
        // started. It ends after about 5 s either way.
        await(() -> player.calls.size() > before || shadow(page).getWebViewClient() != null);
        return page;
    }

    private static void await(java.util.function.BooleanSupplier done) throws InterruptedException {
        // Runs at most 500 rounds of idle plus a 10 ms sleep, and the final idle runs whatever the
        // last check left queued.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            shadowOf(getMainLooper()).idle();
            Thread.sleep(10);
        }
        shadowOf(getMainLooper()).idle();
    }

    private static RecordingWebView shadow(AbmHtmlPage page) {
        return Shadow.extract(page.getWebView());
    }

    private static WebViewClient client(AbmHtmlPage page) {
        return shadow(page).getWebViewClient();
    }

    /**
     * The tests vary only the URL and the main-frame flag; every other field is fixed.
     */
    private static WebResourceRequest request(String url, boolean mainFrame) {
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return mainFrame; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return true; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return new HashMap<>(); }
        };
    }

    private static WebResourceError error(int code, String description) {
        return new WebResourceError() {
            @Override public int getErrorCode() { return code; }
            @Override public CharSequence getDescription() { return description; }
        };
    }

    /**
     * Reads the served stream to its end in 4096-byte chunks and decodes it as UTF-8.
     */
    private static String read(InputStream in) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] chunk = new byte[4096];
        for (int n; (n = in.read(chunk)) != -1; ) out.write(chunk, 0, n);
        return out.toString("UTF-8");
    }
}
