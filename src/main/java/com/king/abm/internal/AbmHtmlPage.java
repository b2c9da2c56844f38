/*
 * Loads an HTML ad creative into a WebView, reports whether it loaded, and relays the creative's
 * clicks and events to the AbmAdPlayer. The constructor reads its settings from the custom map and
 * creates the WebView and bridge on the main thread. startAd then prepares the content on a
 * background thread: it injects the MRAID, OMID and click-tracking scripts either inline into the
 * HTML or into a separate file. loadAd configures and loads the WebView on the main thread while a
 * timer waits for the page to finish. WebView client callbacks sort load errors into fatal and
 * logged ones, and the first fatal error is the only one reported. Once the page has finished and
 * is visible, a repeated JavaScript probe checks the injected scripts before an OMSDK impression
 * is tracked.
 */
package com.king.abm.internal;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.MutableContextWrapper;
import android.graphics.Color;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;

import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewFeature;

import com.king.abm.R;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Scanner;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONObject;

/**
 * Receives three kinds of callbacks: creative calls forwarded by AbmHtmlBridge, page events from
 * AbmWebViewClient, and visibility changes from AbmWebView. All three share the load state and the
 * verification flags below.
 */
public class AbmHtmlPage implements AbmHtmlBridge.AbmInteractiveAdListener,
        IWebViewClientEventsListener, AbmWebView.AbmWebviewVisibilityListener {

    private static final String TAG = "AbmHtmlPage";
    public static final String ASSET_PATH = "/ads/page.html";
    public static final String ASSET_HOST = "appassets.androidplatform.net";
    public static final String ASSET_URL = "https://" + ASSET_HOST + ASSET_PATH;
    /**
     * Base origin passed to loadDataWithBaseURL in inline mode, so relative URLs in the creative
     * resolve against it. The http form is chosen only when debug_test_local_server is true.
     */
    public static final String BASE_HOST = "example.invalid";
    public static final String BASE_HTTPS = "https://" + BASE_HOST + "/";
    public static final String BASE_HTTP = "http://" + BASE_HOST + "/";
    /**
     * Compares hosts case-insensitively. A null Uri, or one with no host such as a data: URI,
     * returns false.
     */
    public static boolean isBaseHost(Uri uri) {
        if (uri == null) return false;
        String host = uri.getHost();
        return host != null && host.equalsIgnoreCase(BASE_HOST);
    }

    /**
     * Used by isInjectedMainDocument. Same rules as isBaseHost: a null Uri or a missing host gives
     * false.
     */
    public static boolean isAssetHost(Uri uri) {
        if (uri == null) return false;
        String host = uri.getHost();
        return host != null && host.equalsIgnoreCase(ASSET_HOST);
    }
    /**
     * onHtmlClicked drops click payloads longer than this before parsing them. The injected
     * tracker caps its text field at 200 chars, so real payloads stay well under the limit.
     */
    private static final int MAX_CLICK_PAYLOAD_CHARS = 4096;
    /**
     * Minimum gap between two html_end_card_click events, measured on the uptime clock in
     * trackCtaClick.
     */
    private static final long ENDCARD_CLICK_THROTTLE_MS = 500;
    // Script verification retry configuration
    private static final int MAX_VERIFICATION_ATTEMPTS = 5;
    /**
     * The probe runs at most five times, with four 300 ms waits between runs. That gives
     * verification about 1.2 s plus evaluation time before it is declared failed.
     */
    private static final long VERIFICATION_RETRY_DELAY_MS = 300;
    /**
     * Prepended to the injected script bodies. The verification probe reads these globals to prove
     * that each script actually ran in the page.
     */
    private static final String OMID_MARKER = "window.__OMID_INJECTED__ = true;";
    private static final String MRAID_MARKER = "window.__MRAID_INJECTED__ = true;";

    /**
     * The declaration order is significant: isPageFinishedState uses compareTo, so PAGEFINISHED,
     * MRAIDINIT and PAUSED all count as loaded. A new constant inserted before PAGEFINISHED would
     * silently change which errors are fatal.
     */
    public enum EWebViewState {
        DEFAULT,
        LOADING,
        TIMEOUT,
        PAGEFINISHED,
        MRAIDINIT,
        PAUSED
    }

    /**
     * True once the page has finished, including after pause or resume. The error callbacks use it
     * to stop treating late failures as load failures.
     */
    private boolean isPageFinishedState() {
        return mWebViewState.compareTo(EWebViewState.PAGEFINISHED) >= 0;
    }

    /**
     * The WebView is built on this wrapper, so bindToContext can swap the underlying Context later
     * without recreating the view.
     */
    private final MutableContextWrapper mContextWrapper;
    private final AbmAdPlayer mAbmPlayer;
    private final Map<String, String> mCustomMap;
    /**
     * Null when ad_verification is absent or fails to parse. It then disables OMID injection,
     * makes OMID verification count as passed, and blocks impressions.
     */
    private AdVerification mAdVerification;

    private AbmWebView mWebView;
    private AbmHtmlBridge mAbmHtmlBridge;
    /**
     * Held weakly because the fragment owns these objects. setFragment fills them, and they read
     * as null once the fragment is gone.
     */
    private WeakReference<OmSdkWrapper> mOmSdkWrapperRef;
    private WeakReference<AbmHtmlFragment> mWeakFragment;
    /**
     * Created by startLoadingTimer, then cancelled and nulled by stopLoadingTimer. Its task runs
     * on the Timer's own thread.
     */
    private Timer mLoadingTimer;

    /**
     * Counts probe runs within one verification cycle. It is reset to zero by
     * startScriptVerification and compared against MAX_VERIFICATION_ATTEMPTS.
     */
    private int mJsVerificationAttempts = 0;
    /**
     * Retries are posted to the main looper, so probes and their evaluateJavascript calls stay on
     * the UI thread. dispose and finishScriptVerification remove every pending retry.
     */
    private final Handler mJsVerificationHandler = new Handler(Looper.getMainLooper());
    /**
     * Completed is set on success or after the last attempt, and it stops any further cycle.
     * Started only guards against overlapping cycles and is cleared when a cycle ends or aborts.
     */
    private boolean mJsVerificationCompleted = false;
    private boolean mJsVerificationStarted = false;
    private boolean mOmsdkVerificationSuccess = false;
    private boolean mMraidVerificationSuccess = false;
    /**
     * Set only when the OM wrapper actually accepted the impression call, so at most one
     * impression is sent per page.
     */
    private boolean mOmsdkImpressionRequested = false;

    /**
     * Inline mode: the creative HTML with scripts injected. If the text starts with "http",
     * loadWebView loads it as a URL instead of as markup.
     */
    private String mData = "";
    /**
     * File mode: the path returned by AbmJsInjector.inject. It stays empty until injection
     * succeeds and is reused on later loads while the file exists.
     */
    private String mInjectedMediaPath = "";
    private final String mMediaPath;
    private final String mBaseUrl;
    private final int mAdIndex;
    private final boolean mIsEndCard;
    private final boolean mTrackEndCardClicks;
    private boolean mFailAll = true;
    private boolean mWebViewLoadFile = false;
    private EWebViewState mWebViewState = EWebViewState.DEFAULT;
    // optional measurement only
    private long mLoadStartTime = 0;
    private long mVisibleTimeStart = 0;

    private boolean mIsVisible = false;
    /**
     * Long.MIN_VALUE means no end card click has been emitted yet, so the first click is never
     * throttled.
     */
    private final AtomicLong mLastEndcardClickEmitMs = new AtomicLong(Long.MIN_VALUE);
    // Single-shot failure and de-duplication of script failures
    private volatile boolean mPreloadFailed = false;
    /**
     * URLs already counted as failed scripts, shared by onJsError, onReceivedError,
     * onReceivedHttpError and onConsoleMessage. The JavaScript interface calls onJsError off the
     * main thread, hence the synchronized set.
     */
    private final Set<String> mSeenScriptFailures = Collections.synchronizedSet(new HashSet<>());

    public AbmHtmlPage(Context context, AbmAdPlayer player,
                       Map<String, String> customMap) {

        mContextWrapper = new MutableContextWrapper(context);
        mAbmPlayer = player;
        mCustomMap = customMap;
        // Integer.parseInt throws NumberFormatException for a non-numeric ad_index, which aborts
        // construction.
        mAdIndex = Integer.parseInt(
                AbmAdPlayer.getOrDefault(mCustomMap, "ad_index", "0"));
        mIsEndCard = Boolean.parseBoolean(
                AbmAdPlayer.getOrDefault(mCustomMap, "is_end_card", "false"));
        mTrackEndCardClicks = Boolean.parseBoolean(
                AbmAdPlayer.getOrDefault(mCustomMap, "track_html_endcard_click", "true"));
        // A value of "true" (case-insensitive) selects the http base. Anything else, including a
        // missing key, selects https.
        mBaseUrl = Boolean.parseBoolean(
                AbmAdPlayer.getOrDefault(mCustomMap, "debug_test_local_server", "false"))
                ? BASE_HTTP
                : BASE_HTTPS;
        mMediaPath = AbmAdPlayer.getOrDefault(mCustomMap, "content_file_path", "");
        mFailAll = Boolean.parseBoolean(
                AbmAdPlayer.getOrDefault(mCustomMap, "fail_if_any_web_error", "true"));
        mWebViewLoadFile = Boolean.parseBoolean(
                AbmAdPlayer.getOrDefault(mCustomMap, "webview_load_file", "false"));
        // A null default, so a missing key and an empty string both skip verification. Unparsable
        // JSON leaves mAdVerification null.
        final String adVerificationStr = AbmAdPlayer.getOrDefault(mCustomMap, "ad_verification", null);
        if (!TextUtils.isEmpty(adVerificationStr)) {
            mAdVerification = new AdVerification();
            if (!mAdVerification.parseJsonString(adVerificationStr)) {
                Log.w(TAG, "Failed to parse verification string");
                mAdVerification = null;
            }
        }
        // A WebView must be created on the main thread. When the constructor runs on another
        // thread, creation is posted, so getWebView and getAbmHtmlBridge may return null until
        // that post runs.
        Runnable createWebview = () -> {
            try {
                mWebView = new AbmWebView(mContextWrapper);
                mAbmHtmlBridge = new AbmHtmlBridge(mContextWrapper, mWebView, this);
                mWebView.setVisibilityListener(this);
                Log.d(TAG, "AbmHtmlPage webview and bridge created");
            }
            // Broad catch intentional: WebView construction can throw any Throwable;
            // we must convert to onPlayerDismissed rather than let it propagate.
            catch (Throwable t) {
                Log.e(TAG, "Failed to create WebView", t);
                mWebView = null;
                mAbmHtmlBridge = null;
                // Any failure here ends the ad through onPlayerDismissed with code 6, leaving both
                // the WebView and the bridge null.
                mAbmPlayer.onPlayerDismissed(6, "Unable to initialize web view");
            }
        };
        if (Looper.getMainLooper().isCurrentThread()) {
            createWebview.run();
        } else {
            new Handler(Looper.getMainLooper()).post(createWebview);
        }
    }

    /**
     * Content preparation reads and may write files, so it runs on a new thread. prepareData hands
     * off to loadAd, which moves back to the main thread.
     */
    public void startAd() {
        new Thread(this::prepareData).start();
    }

    /**
     * Rebinds the existing WebView to a new host Context when its context is a
     * MutableContextWrapper. Otherwise nothing changes.
     */
    public void bindToContext(Context context) {
        if (mWebView != null && mWebView.getContext() instanceof MutableContextWrapper) {
            ((MutableContextWrapper) mWebView.getContext()).setBaseContext(context);
        }
    }

    public AbmWebView getWebView() {
        return mWebView;
    }

    public AbmHtmlBridge getAbmHtmlBridge() {
        return mAbmHtmlBridge;
    }

    public EWebViewState getAdState() {
        return mWebViewState;
    }

    public void setAdState(EWebViewState state) {
        mWebViewState = state;
    }

    /**
     * The loading timer is stopped, so no timeout is reported for a disposed page. Pending probe
     * retries are removed first, so none runs against the WebView destroyed at the end. All
     * verification flags are reset and the OM session is finished before the view goes away.
     */
    public void dispose() {
        Log.d(TAG, "dispose called");
        stopLoadingTimer();
        mJsVerificationHandler.removeCallbacksAndMessages(null);
        mJsVerificationCompleted = false;
        mJsVerificationStarted = false;
        mOmsdkVerificationSuccess = false;
        mMraidVerificationSuccess = false;
        mOmsdkImpressionRequested = false;
        final OmSdkWrapper omSdkWrapper = mOmSdkWrapperRef != null ? mOmSdkWrapperRef.get() : null;
        if (omSdkWrapper != null) {
            omSdkWrapper.finish();
        }
        mOmSdkWrapperRef = null;
        if (mWebView != null) {
            mWebView.destroy();
        }
    }

    /**
     * Takes the OM wrapper from the fragment at this moment. A wrapper the fragment creates later
     * is not seen, and without one impressionOccured only logs.
     */
    public void setFragment(AbmHtmlFragment fragment) {
        if (fragment.getOmSdkWrapper() != null)
            mOmSdkWrapperRef = new WeakReference<>(fragment.getOmSdkWrapper());
        else
            mOmSdkWrapperRef = null;
        mWeakFragment = new WeakReference<>(fragment);
    }

    private boolean isJavaScriptUrl(Uri uri) {
        if (uri == null) return false;
        String u = uri.toString().toLowerCase();
        if (u.isEmpty() || u.startsWith("data:") || u.startsWith("about:")) return false;
        return u.matches(".*\\.js(\\?.*)?$") || u.contains("/mraid.js") || u.contains("/iab/mraid");
    }

    /**
     * Only the exact virtual document path on the asset host matches. Other asset-host URLs go on
     * to the bridge.
     */
    private boolean isInjectedMainDocument(Uri uri) {
        if (!isAssetHost(uri)) return false;
        final String path = uri.getPath();
        return path != null && path.equals(ASSET_PATH);
    }

    /** Optional filter for 3P SDK beacons that should not be strictly failed on. */
    private boolean isNonEssentialByConfig(Uri uri) {
        // Three independent checks, and the first match wins. A URL containing a verification
        // jsResource is non-essential. So is a host ending with an entry in
        // non_essential_js_hosts: an entry "ads.test" matches host "cdn.ads.test". Finally, a
        // whole URL matching a regex in non_essential_js_patterns is non-essential.
        if (uri == null) return false;
        String host = uri.getHost() == null ? "" : uri.getHost();
        String url = uri.toString();
        // Check against server-provided verification JS resources
        if (mAdVerification != null && mAdVerification.getVerifications() != null) {
            for (AdVerification.Verification v : mAdVerification.getVerifications()) {
                if (!TextUtils.isEmpty(v.jsResource) && url.contains(v.jsResource)) {
                    Log.d(TAG, "URL is 3P verification script (non-essential): " + url);
                    return true;
                }
            }
        }

        String nonEssentialHosts = AbmAdPlayer.getOrDefault(mCustomMap, "non_essential_js_hosts", "");
        if (!TextUtils.isEmpty(nonEssentialHosts)) {
            for (String h : nonEssentialHosts.split(",")) {
                if (!TextUtils.isEmpty(h.trim()) && host.endsWith(h.trim())) return true;
            }
        }
        String nonEssentialPatterns = AbmAdPlayer.getOrDefault(mCustomMap, "non_essential_js_patterns", "");
        if (!TextUtils.isEmpty(nonEssentialPatterns)) {
            // String.matches must match the entire URL. A pattern "beacon" therefore never
            // matches, while ".*beacon.*" does. Blank entries are skipped.
            for (String p : nonEssentialPatterns.split(",")) {
                String t = TextUtils.isEmpty(p) ? "" : p.trim();
                try {
                    if (!t.isEmpty() && url.matches(t)) return true;
                }
                // Broad catch intentional: String.matches can throw PatternSyntaxException
                // on arbitrary partner-supplied patterns; an invalid pattern never marks a URL
                // as non-essential.
                catch (Exception ignored) {
                }
            }
        }
        return false;
    }

    /** Treat JS resources (esp. MRAID/IAB) as critical unless explicitly marked non-essential. */
    private boolean isJsCritical(Uri uri) {
        if (!isJavaScriptUrl(uri)) return false;
        return !isNonEssentialByConfig(uri);
    }

    /** mark failure once and stop load timer, messaging the provider. */
    private void failPreloadOnce(int errorCode, String message) {
        stopLoadingTimer();
        if (mPreloadFailed) return;
        mPreloadFailed = true;
        Log.w(TAG, "Fail with: " + errorCode + ", " + message);
        mAbmPlayer.onPlayerContentPreloadCompleted(mAdIndex, errorCode, message);
    }

    /**
     * PAUSED still counts as a finished page, so errors raised while paused are only logged.
     * JavaScript is told the ad is not viewable before the view pauses.
     */
    public void pausePage() {
        Log.d(TAG, "pausePage called");
        mWebViewState = EWebViewState.PAUSED;
        if (mAbmHtmlBridge != null) mAbmHtmlBridge.notifyViewability(false);
        if (mWebView != null) mWebView.onPause();
    }

    /**
     * Always moves to MRAIDINIT, whatever the state was before pausing. Timers are resumed as well
     * as the view.
     */
    public void resumePage() {
        Log.d(TAG, "resumePage called");
        mWebViewState = EWebViewState.MRAIDINIT;
        if (mAbmHtmlBridge != null) mAbmHtmlBridge.notifyViewability(true);
        if (mWebView != null) {
            mWebView.resumeTimers();
            mWebView.onResume();
        }
    }

    /**
     * WebView settings and loads must run on the main thread. LOADING is set between setup and
     * load because onJsError only fails the preload in that state.
     */
    public void loadAd() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                setupWebview();
                AbmHtmlPage.this.mWebViewState = EWebViewState.LOADING;
                loadWebView();
            }
        });
    }

    /**
     * Fails with code 3 and never loads when the content path is empty or injection fails.
     * Otherwise it prepares either the injected file or the inline HTML and then calls loadAd.
     */
    private void prepareData() {
        Log.d(TAG, "prepareData called");
        if (TextUtils.isEmpty(mMediaPath)) {
            final String message = "Media path is empty.";
            Log.w(TAG, message);
            failPreloadOnce(3, message);
            return;
        }
        if (mWebViewLoadFile) {
            // Inject only if no injected file exists yet
            if (!AbmJsInjector.injectedFileExists(mInjectedMediaPath)) {
                try {
                    final String script = buildJsToInject(null);
                    if (TextUtils.isEmpty(script)) {
                        Log.w(TAG, "buildJsToInject returned empty script");
                        failPreloadOnce(3, "Unable to inject MRAID. Empty script.");
                        return;
                    }
                    mInjectedMediaPath = AbmJsInjector.inject(mMediaPath, script);
                } catch (Exception e) {
                    Log.w(TAG, "Information injection failed", e);
                    failPreloadOnce(3, "Information injection failed");
                    return;
                }
            }
            // Checked again after injection because inject can return an empty path or a path that
            // no longer exists.
            if (TextUtils.isEmpty(mInjectedMediaPath) || !new File(mInjectedMediaPath).exists()) {
                Log.w(TAG, "Injected file missing or invalid: " + mInjectedMediaPath);
                failPreloadOnce(3, "Unable to load content file");
                return;
            }
        } else {
            // Read the creative and inject the scripts inline
            try (FileInputStream stream = new FileInputStream(new File(mMediaPath))) {
                // The buffer is sized from available(). If read returns -1 on an empty file, mData
                // stays empty and the check below fails with "Empty content."
                byte[] buffer = new byte[stream.available()];
                if (stream.read(buffer) != -1) {
                    String htmlContent = new String(buffer, StandardCharsets.UTF_8);
                    mData = injectJsIntoAd(htmlContent);
                }
            } catch (Exception e) {
                Log.w(TAG, "Interactive Ad Error: Unable to read resource : ", e);
                failPreloadOnce(3, "Unable to load content file");
                return;
            }
            if (TextUtils.isEmpty(mData)) {
                Log.w(TAG, "Content is empty.");
                failPreloadOnce(3, "Empty content.");
                return;
            }
            // buildJsToInject has failed the preload when the MRAID resource could not be read
            if (mPreloadFailed) {
                return;
            }
        }
        loadAd();
    }

    /**
     * Builds the script block in a fixed order: MRAID, then the usage detector, OMID, third-party
     * verification scripts and the click tracker. The detector wraps functions that exist when it
     * runs, so it must follow the MRAID script. If the MRAID resource cannot be read, the preload
     * is failed and the text built so far is returned, which is still empty at that point.
     */
    private String buildJsToInject(final String html) {
        StringBuilder jsBuilder = new StringBuilder();

        // Inject MRAID
        StringBuilder mraidJsBuilder = new StringBuilder();
        try {
            InputStream is_mraid = mContextWrapper.getResources().openRawResource(R.raw.abm_mraid);
            // The \A delimiter makes next() return the entire stream as one token. An empty
            // resource leaves the builder empty and skips MRAID injection.
            Scanner sis_mraid = new Scanner(is_mraid, "UTF-8").useDelimiter("\\A");
            if (sis_mraid.hasNext()) {
                mraidJsBuilder.append(sis_mraid.next());
            }
            sis_mraid.close();
            is_mraid.close();
        }
        // Broad catch intentional: inline MRAID resource read; failure is fatal to this ad.
        catch (Exception e) {
            Log.w(TAG, "Unable to read MRAID resource:", e);
            failPreloadOnce(3, "Unable to inject MRAID. Resource failure.");
            return jsBuilder.toString();
        }

        if (mraidJsBuilder.length() > 0) {
            // The marker comes first so window.__MRAID_INJECTED__ is set even if the MRAID code
            // later throws.
            String mraidJs = MRAID_MARKER + "\n" + mraidJsBuilder.toString();
            jsBuilder.append(AbmJsInjector.buildInlineScript(mraidJs));
            // Append usage detector that flags creatives reporting their own clicks via MRAID
            String detector =
                    "(function () {\n" +
                            "  if (window.__abmMraidUsageDetectorInstalled) return;\n" +
                            "  window.__abmMraidUsageDetectorInstalled = true;\n" +
                            "\n" +
                            "  window.__ABM_CREATIVE_REPORTS_CLICKS__ = false;\n" +
                            "\n" +
                            "  function wrap(owner, name) {\n" +
                            "    if (!owner) return;\n" +
                            "    var orig = owner[name];\n" +
                            "    if (typeof orig !== \"function\") return;\n" +
                            "    owner[name] = function () {\n" +
                            "      window.__ABM_CREATIVE_REPORTS_CLICKS__ = true;\n" +
                            "      return orig.apply(this, arguments);\n" +
                            "    };\n" +
                            "  }\n" +
                            "\n" +
                            "  var mraidMethods = [\"addEventListener\",\"removeEventListener\",\"open\",\"expand\",\"resize\",\"close\",\"useCustomClose\",\"playVideo\",\"storePicture\",\"createCalendarEvent\",\"setExpandProperties\",\"setResizeProperties\",\"setOrientationProperties\",\"supports\"];\n" +
                            "  for (var i = 0; i < mraidMethods.length; i++) {\n" +
                            "    wrap(window.mraid, mraidMethods[i]);\n" +
                            "  }\n" +
                            "\n" +
                            "  wrap(window.abm, \"onCtaClick\");\n" +
                            "})();";

            // Once any listed mraid method or abm.onCtaClick is called, the detector sets
            // __ABM_CREATIVE_REPORTS_CLICKS__ to true. The click tracker copies this flag so
            // onHtmlClicked can leave the click to the creative's own flow. The install guard
            // prevents wrapping twice.
            jsBuilder.append(AbmJsInjector.buildInlineScript(detector));
            Log.d(TAG, "MRAID script injected (" + mraidJsBuilder.length() + " chars)");
        } else {
            Log.w(TAG, "MRAID JS is empty, skipping injection");
        }

        // Inject OMSDK
        if (mAdVerification != null && mAdVerification.isValid()) {
            // OMID scripts are added only for valid verification data. A read failure or empty
            // script is logged and the third-party scripts are still added.
            String omidJs = null;
            try {
                omidJs = OmSdkWrapper.getOmidJs(mContextWrapper.getApplicationContext());
            }
            // Broad catch intentional: omidJs stays null on failure and is handled below.
            catch (Exception e) {
                Log.w(TAG, "Unable to read omidjs : ", e);
            }
            if (!TextUtils.isEmpty(omidJs)) {
                String omidScript = OMID_MARKER + "\n" + omidJs;
                jsBuilder.append(AbmJsInjector.buildInlineScript(omidScript));
                Log.d(TAG, "OMID script injected (" + omidJs.length() + " chars)");
            } else {
                Log.w(TAG, "OMID JS is empty, skipping injection");
            }
            if (mAdVerification.getVerifications() != null) {
                Log.d(TAG, "Injecting 3P OMID ad verification scripts");
                for (AdVerification.Verification v : mAdVerification.getVerifications()) {
                    if (TextUtils.isEmpty(v.jsResource)) continue;
                    // A vendor script already in the creative is not added again, so it cannot
                    // load twice. Empty jsResource entries are skipped.
                    if (containsVerificationScript(html, v.jsResource)) {
                        Log.d(TAG, "3P OMID verification script already present, skipping: " + v.jsResource);
                        continue;
                    }
                    // The script is added as an external, async tag carrying the vendor key and
                    // params, so loading it does not block parsing of the creative.
                    jsBuilder.append(AbmJsInjector.buildExternalScript(
                            v.jsResource, true, v.vendorKey, v.params));
                    Log.d(TAG, "3P OMID verification script injected (async): " + v.jsResource);
                }
            }
        }

        // End card click tracking
        if (mIsEndCard && mTrackEndCardClicks) {
            // Collect click metadata, used natively to filter static background clicks.
            String clickScript =
                    "(function () {\n" +
                            "  if (window.__abmHtmlClickTrackerInstalled) return;\n" +
                            "  window.__abmHtmlClickTrackerInstalled = true;\n" +
                            "\n" +
                            "  function sendClick(event) {\n" +
                            "    var el = event.target || document.body;\n" +
                            "\n" +
                            "    var info = {\n" +
                            "      tagName: el.tagName || \"\",\n" +
                            "      id: el.id || \"\",\n" +
                            "      className: typeof el.className === \"string\" ? el.className : \"\",\n" +
                            "      text: (el.innerText || el.textContent || el.alt || el.title || \"\").substring(0, 200),\n" +
                            "      href: el.href || \"\",\n" +
                            "      src: el.src || \"\"\n" +
                            "    };\n" +
                            "\n" +
                            "    setTimeout(function () {\n" +
                            "      info.mraidReady = !!(window.mraid && typeof window.mraid.getState === \"function\" && window.mraid.getState() !== \"loading\");\n" +
                            "      info.creativeReportsClicks = window.__ABM_CREATIVE_REPORTS_CLICKS__ === true;\n" +
                            "\n" +
                            "      var payload = JSON.stringify(info);\n" +
                            "\n" +
                            "      if (window.abmHtmlClickBridge && window.abmHtmlClickBridge.onHtmlClick) {\n" +
                            "        window.abmHtmlClickBridge.onHtmlClick(payload);\n" +
                            "      }\n" +
                            "    }, 0);\n" +
                            "  }\n" +
                            "\n" +
                            "  document.addEventListener(\"click\", sendClick, true);\n" +
                            "})();";

            // The listener runs in the capture phase, so it sees every click, even one whose
            // handlers stop propagation. The setTimeout of 0 lets the creative's own handlers,
            // which may call wrapped MRAID methods, run before the flags are read and the payload
            // is sent.
            jsBuilder.append(AbmJsInjector.buildInlineScript(clickScript));

            Log.d(TAG, "End card click tracking script injected");
        }

        return jsBuilder.toString();
    }

    /**
     * Scans the HTML passed in when there is any. Otherwise it reads the original creative from
     * mMediaPath. An unreadable file counts as absent, so the verification script gets injected.
     */
    private boolean containsVerificationScript(String html, String jsResource) {
        if (TextUtils.isEmpty(jsResource)) return false;
        if (!TextUtils.isEmpty(html)) {
            return AbmJsInjector.containsExternalScript(html, jsResource);
        }
        // webview_load_file path: scan the original creative on disk
        if (TextUtils.isEmpty(mMediaPath)) return false;
        try (FileInputStream stream = new FileInputStream(new File(mMediaPath))) {
            return AbmJsInjector.containsExternalScript(readUtf8(stream), jsResource);
        } catch (Exception e) {
            Log.d(TAG, "Unable to scan creative for existing verification script", e);
            return false;
        }
    }

    /**
     * Reads to end of stream in 8 KB chunks and decodes only once at the end. A multi-byte UTF-8
     * character split across two chunks is therefore still decoded correctly.
     */
    static String readUtf8(InputStream stream) throws IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        byte[] chunk = new byte[8192];
        int read;
        while ((read = stream.read(chunk)) != -1) {
            buffer.write(chunk, 0, read);
        }
        return new String(buffer.toByteArray(), StandardCharsets.UTF_8);
    }

    private String injectJsIntoAd(String data) {
        if (TextUtils.isEmpty(data)) {
            Log.w(TAG, "Empty HTML content, cannot inject JS.");
            return data;
        }
        // Passes the HTML so already-present verification scripts are found. The resulting script
        // block is placed at the start of the document so it runs before the creative's own code.
        return AbmJsInjector.injectContentAtDocumentStart(data, buildJsToInject(data));
    }

    /**
     * A null WebView means creation failed, so the player is dismissed instead. Any earlier timer
     * is replaced, so each load gets a fresh timeout window measured from now.
     */
    public void loadWebView() {
        Log.d(TAG, "Load WebView");
        if (mWebView == null) {
            Log.d(TAG, "loadWebView called on null web view");
            mAbmPlayer.onPlayerDismissed(6, "WebView is null");
            return;
        }
        if (mLoadingTimer != null) {
            stopLoadingTimer();
        }
        startLoadingTimer();
        mLoadStartTime = System.currentTimeMillis();

        if (mWebViewLoadFile) {
            // The file is checked again just before loading, because it can be deleted between
            // prepareData and this main-thread post.
            if (isValidHtmlFile(mInjectedMediaPath)) {
                Log.d(TAG, "Loading injected HTML via virtual URL: " + ASSET_URL);
                mWebView.loadUrl(ASSET_URL);
            } else {
                Log.e(TAG, "Injected file missing or invalid: " + mInjectedMediaPath);
                failPreloadOnce(3, "Unable to load content file");
            }
        } else {
            // Content starting with "http" is loaded as a URL. Anything else is loaded as HTML
            // with the base origin used both as base and as history URL.
            if (mData.startsWith("http")) {
                mWebView.loadUrl(mData);
            } else {
                mWebView.loadDataWithBaseURL(mBaseUrl, mData, "text/html", "UTF-8", mBaseUrl);
            }
        }
    }


    /**
     * Validates that a file exists and starts with a plausible HTML prefix.
     * Accepts <!doctype ...>, <html ...>, or <script ...> (for MRAID injected files).
     */
    private boolean isValidHtmlFile(String path) {
        // Reads only the first 512 bytes and trims them. The file passes if it starts, in any
        // letter case, with <!doctype, <html or <script. An empty or missing file, or one that
        // starts with plain text, fails.
        if (TextUtils.isEmpty(path)) return false;
        File f = new File(path);
        if (!f.exists() || f.length() == 0L) return false;
        try (FileInputStream in = new FileInputStream(f)) {
            byte[] buf = new byte[512];
            int n = in.read(buf);
            if (n < 1) return false;
            String head = new String(buf, 0, n, "UTF-8").trim();
            return head.regionMatches(true, 0, "<!doctype", 0, 9)
                    || head.regionMatches(true, 0, "<html", 0, 5)
                    || head.regionMatches(true, 0, "<script", 0, 7);
        } catch (IOException e) {
            Log.w(TAG, "Could not read file header: " + path, e);
            return false;
        }
    }

    /**
     * Deletes the file produced in file mode, if any. The injected path is empty when no injection
     * happened.
     */
    public void deleteInjectedFile() {
        AbmJsInjector.deleteInjectedFile(mInjectedMediaPath);
    }

    /**
     * The setting is in seconds. "8" gives 8000 ms, while "0" or a negative value falls back to
     * 5000 ms. A non-numeric value throws NumberFormatException. The task runs on the Timer
     * thread, marking TIMEOUT and failing with code 6 unless a failure was already reported.
     */
    private void startLoadingTimer() {
        Log.d(TAG, "Start loading timer");
        int webview_loading_timeout = Integer.parseInt(
                        AbmAdPlayer.getOrDefault(mCustomMap, "webview_loading_timeout", "5")) * 1000;
        if (webview_loading_timeout <= 0) {
            webview_loading_timeout = 5000;
        }
        mLoadingTimer = new Timer();
        mLoadingTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                mWebViewState = EWebViewState.TIMEOUT;
                failPreloadOnce(6, "Webview loading timeout");
            }
        }, webview_loading_timeout);
    }

    /**
     * Timer.cancel discards the scheduled task, so after this the timeout can no longer fire for
     * this load.
     */
    private void stopLoadingTimer() {
        Log.d(TAG, "Stop loading timer");
        if (mLoadingTimer != null) {
            mLoadingTimer.cancel();
            mLoadingTimer = null;
        }
    }

    @SuppressLint({"SetJavaScriptEnabled", "JavascriptInterface"})
    private void setupWebview() {
        if (mWebView == null) {
            Log.d(TAG, "setup Webview called on null web view");
            return;
        }
        final WebSettings settings = mWebView.getSettings();
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        settings.setBuiltInZoomControls(false);
        settings.setLoadsImagesAutomatically(true);
        settings.setSupportZoom(false);
        settings.setUseWideViewPort(false);
        settings.setSaveFormData(false);
        settings.setDatabaseEnabled(true);
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setCacheMode(WebSettings.LOAD_DEFAULT);
        settings.setMediaPlaybackRequiresUserGesture(false);
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
        // File and content access are off. File-mode content reaches the page only through
        // shouldInterceptRequest on the virtual https URL.
        settings.setAllowFileAccess(false);
        settings.setAllowContentAccess(false);
        settings.setAllowFileAccessFromFileURLs(false);
        settings.setAllowUniversalAccessFromFileURLs(false);
        final CookieManager cookieManager = CookieManager.getInstance();
        if (cookieManager != null) {
            cookieManager.acceptCookie();
            cookieManager.setAcceptThirdPartyCookies(mWebView, true);
        }

        // Software rendering is used while loading. onPageFinished switches to hardware rendering
        // once the page is done.
        mWebView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        mWebView.setHorizontalScrollBarEnabled(false);
        mWebView.setVerticalScrollBarEnabled(false);
        mWebView.setBackgroundColor(Color.TRANSPARENT);
        mWebView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);

        // Handed to AbmWebViewClient together with the base URL. The listed values are exactly "*"
        // and mBaseUrl.
        final Set<String> allowedOrigins = new HashSet<>();
        allowedOrigins.add("*");
        allowedOrigins.add(mBaseUrl);

        // Exposed as window.ABMNative for the injected error script. Each URL key is handled once.
        // Failures fail the preload only while the state is LOADING and the key parses to a
        // critical script URL.
        mWebView.addJavascriptInterface(new Object() {
            @JavascriptInterface
            public void onJsError(String where, String url, String msg) {
                // Errors without a URL share the key "unknown", so only the first one is ever
                // logged.
                String key = (url == null || url.isEmpty()) ? "unknown" : url;
                if (!mSeenScriptFailures.add(key)) return; // already processed
                Uri parsed = null;
                try { parsed = Uri.parse(key); }
                // Broad catch intentional: Uri.parse can throw IllegalArgumentException or similar;
                // fall through to treat as non-critical with a null parsed uri.
                catch (Throwable ignored) {}
                Log.d(TAG, "JS failure, for " + parsed + ", msg: " + msg);
                if (isJsCritical(parsed) && mWebViewState == EWebViewState.LOADING) {
                    failPreloadOnce(6, "JS " + where + " error: " + msg + " @ " + key);
                }
            }
        }, "ABMNative");

        // End card click bridge, called by the injected click tracking script
        if (mIsEndCard && mTrackEndCardClicks) {
            // Registered only when the click tracker script was injected, since that script is its
            // only caller.
            mWebView.addJavascriptInterface(new HtmlClickBridge(AbmHtmlPage.this::onHtmlClicked), "abmHtmlClickBridge");
        }

        // When supported, the error listener is installed before any page script runs, in every
        // frame and for every origin. Otherwise onPageCommitVisible adds it later. The
        // __ABM_ERR_INJECTED__ guard keeps the listeners from being added twice.
        if (WebViewFeature.isFeatureSupported(WebViewFeature.DOCUMENT_START_SCRIPT)) {
            final String errJs =
                    "(function(){try{" +
                            "if(window.__ABM_ERR_INJECTED__)return;window.__ABM_ERR_INJECTED__=true;" +
                            "var N=window.ABMNative;if(!N||typeof N.onJsError!=='function')return;" +
                            "function toMsg(r){try{if(r==null)return'';if(typeof r==='string')return r;" +
                            "if(r&&typeof r.message==='string')return r.message;" +
                            "if(r&&typeof r.toString==='function')return String(r);" +
                            "return Object.prototype.toString.call(r);}catch(_){return'';}}" +
                            "function toStack(r){try{return(r&&typeof r.stack==='string')?r.stack:'';}catch(_){return'';}}" +
                            "function emit(k,u,m,s){try{N.onJsError(String(k),String(u||''),String(m||''));}catch(_){}}" +
                            // script load failures (event.target.src)
                            "window.addEventListener('error',function(e){try{" +
                            "var t=e.target||e.srcElement;if(t&&t.tagName==='SCRIPT'&&t.src){emit('script-load',t.src,e.message||'load error','');return;}" +
                            // runtime errors (file:line)
                            "var file=(e.filename||location.href)+':'+(e.lineno||0)+':'+(e.colno||0);" +
                            "emit('runtime',file,e.message||'runtime error',e.error&&e.error.stack?e.error.stack:'');}catch(_){}" +
                            "} ,true);" +
                            "window.addEventListener('unhandledrejection',function(e){try{" +
                            "emit('promise',location.href,toMsg(e.reason),toStack(e.reason));}catch(_){}}" +
                            ");}catch(_){}})();";
            WebViewCompat.addDocumentStartJavaScript(mWebView, errJs, Set.of("*"));
        }

        // Set WebViewClient to handle errors and page events
        mWebView.setWebViewClient(new AbmWebViewClient(mWebView, this, allowedOrigins));
        // Resumes the view so a WebView paused by an earlier pausePage can run the new load.
        mWebView.onResume();
    }

    private void onPlayerEvent(String event, Optional<AdProviderNameValuePairs> data) {
        mAbmPlayer.onPlayerEvent(event, data);
    }


    /**
     * An invalid or unopenable file yields an empty HTML response rather than null. A null
     * response would let the WebView try to fetch the virtual URL itself. The open stream is
     * handed to WebResourceResponse for the WebView to read.
     */
    private WebResourceResponse serveInjectedFile() {
        if (isValidHtmlFile(mInjectedMediaPath)) {
            try {
                FileInputStream fis = new FileInputStream(new File(mInjectedMediaPath));
                return new WebResourceResponse("text/html", "UTF-8", fis);
            } catch (IOException e) {
                Log.w(TAG, "serveInjectedFile: unable to open injected file " + mInjectedMediaPath, e);
            }
        }
        Log.d(TAG, "serveInjectedFile: injected file unavailable, returning empty response");
        return new WebResourceResponse(
                "text/html", "UTF-8", new ByteArrayInputStream(new byte[]{}));
    }

    // ========== IWebViewClientEventsListener ==========

    @Override
    public WebResourceResponse shouldInterceptRequest(Uri uri) {
        // The virtual main document is always answered locally. Every other request is decided by
        // the bridge, and null means default network handling.
        if (isInjectedMainDocument(uri)) {
            return serveInjectedFile();
        }
        if (mAbmHtmlBridge != null) {
            return mAbmHtmlBridge.handleShouldInterceptRequest(uri);
        }
        return null;
    }

    @Override
    public boolean shouldOverrideUrlLoading(Uri uri) {
        // False when the bridge is missing, so the WebView navigates normally.
        return mAbmHtmlBridge != null && mAbmHtmlBridge.handleShouldOverrideUrl(uri);
    }

    @Override
    public void onPageCommitVisible(String url) {
        // Fallback for WebViews without document-start scripts. Errors thrown before the page
        // becomes visible are not captured on this path.
        if (mWebView != null && !WebViewFeature.isFeatureSupported(WebViewFeature.DOCUMENT_START_SCRIPT)) {
            final String errJs =
                    "(function(){try{" +
                            "if(window.__ABM_ERR_INJECTED__)return;window.__ABM_ERR_INJECTED__=true;" +
                            "var N=window.ABMNative;if(!N||typeof N.onJsError!=='function')return;" +
                            "function toMsg(r){try{if(r==null)return'';if(typeof r==='string')return r;" +
                            "if(r&&typeof r.message==='string')return r.message;" +
                            "if(r&&typeof r.toString==='function')return String(r);" +
                            "return Object.prototype.toString.call(r);}catch(_){return'';}}" +
                            "function toStack(r){try{return(r&&typeof r.stack==='string')?r.stack:'';}catch(_){return'';}}" +
                            "function emit(k,u,m,s){try{N.onJsError(String(k),String(u||''),String(m||''));}catch(_){}}" +
                            "window.addEventListener('error',function(e){try{" +
                            "var t=e.target||e.srcElement;if(t&&t.tagName==='SCRIPT'&&t.src){emit('script-load',t.src,e.message||'load error','');return;}" +
                            "var file=(e.filename||location.href)+':'+(e.lineno||0)+':'+(e.colno||0);" +
                            "emit('runtime',file,e.message||'runtime error',e.error&&e.error.stack?e.error.stack:'');}catch(_){}" +
                            "} ,true);" +
                            "window.addEventListener('unhandledrejection',function(e){try{" +
                            "emit('promise',location.href,toMsg(e.reason),toStack(e.reason));}catch(_){}}" +
                            ");}catch(_){}})();";
            mWebView.evaluateJavascript(errJs, null);
        }
    }

    @Override
    public void onPageStarted(String url) {
        // Timing is measured from loadWebView's mLoadStartTime, so the elapsed value reflects the
        // current load.
        Log.i(TAG, "Handle page started event for " + url + ", in " + (System.currentTimeMillis() - mLoadStartTime) + " ms");
    }

    @Override
    public void onPageFinished(String url) {
        Log.i(TAG, "Handle page finished event for " + url + ", in " + (System.currentTimeMillis() - mLoadStartTime) + " ms");
        // The timer is stopped first so a timeout cannot fire after the page has loaded. A second
        // finish while the state is still PAGEFINISHED is ignored.
        stopLoadingTimer();
        if (mWebViewState == EWebViewState.PAGEFINISHED) {
            Log.w(TAG, "Page finish already handled, ignoring.");
            return;
        }
        // The state must change before maybeStartScriptVerification, which only starts on a
        // finished page. The success report with code 0 comes last, after the bridge and fragment
        // have been told, and only when no failure (a timeout or a load error) was reported.
        mWebViewState = EWebViewState.PAGEFINISHED;

        // Switch to hardware rendering once the page has loaded
        if (mWebView != null) {
            // Posted so the layer change runs after the current callback, on the view's thread,
            // and rechecks mWebView in case it was cleared.
            mWebView.post(() -> {
                if (mWebView != null) {
                    mWebView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
                    Log.d(TAG, "Switched to hardware rendering");
                }
            });
        }

        // Start script verification after page finishes loading
        maybeStartScriptVerification();
        if (mAbmHtmlBridge != null) {
            mAbmHtmlBridge.handlePageFinished(url);
        }
        if (mWeakFragment != null && mWeakFragment.get() != null) {
            mWeakFragment.get().onWebviewLoadCompleted();
        }
        if (!mPreloadFailed) {
            mAbmPlayer.onPlayerContentPreloadCompleted(mAdIndex, 0, "");
        }
    }

    @Override
    public void onReceivedError(int errCode, String message, String failingUrl) {
        // Uri.parse failures leave furi null, and isJsCritical treats null as non-critical.
        Uri furi = null;
        try {
            if (failingUrl != null) furi = Uri.parse(failingUrl);
        }
        // Broad catch intentional: Uri.parse can throw IllegalArgumentException on malformed
        // WebView-reported URLs; treat as not-a-Uri so isJsCritical treats it conservatively.
        catch (Throwable ignored) {}
        final String errStr = "Legacy onReceivedError (" + errCode + "): " + message + " @ " + failingUrl;
        // Before the page finishes, any error fails when mFailAll is set, and otherwise only
        // critical scripts fail. After finishing, errors are only logged.
        if (!isPageFinishedState() && (mFailAll || isJsCritical(furi))) {
            failPreloadOnce(6, errStr);
        } else {
            Log.w(TAG, "Non critical, onReceivedError(legacy), for " + furi + ", msg:" + errStr);
        }
    }

    @Override
    public void onReceivedHttpError(WebResourceRequest req, WebResourceResponse res) {
        // A missing request or response falls back to a null URL, status -1 and reason "n/a" so
        // the log and failure text still format.
        final Uri u = req != null ? req.getUrl() : null;
        final boolean mainFrame = req != null && req.isForMainFrame();
        final int code = (res != null) ? res.getStatusCode() : -1;
        final String reason = (res != null) ? res.getReasonPhrase() : "n/a";
        // On an unfinished page, mFailAll and main-frame errors fail at once, and other errors
        // fail only for critical scripts, once per URL. After the finish they are only logged.
        if (!isPageFinishedState() && (mFailAll || mainFrame)) {
            Log.d(TAG, "HTTP error on main-frame (" + code + " " + reason + ") @ " + u);
            failPreloadOnce(6, "HTTP error " + code);
            return;
        }
        if (isPageFinishedState() || u == null || !isJsCritical(u)) {
            Log.w(TAG, "Non-critical, onReceivedHttpError for " + u + ", msg:" + reason);
            return;
        }
        // Same-URL gate: de-dup critical JS failures by URL
        if (mSeenScriptFailures.add(u.toString())) {
            Log.d(TAG, "HTTP error on JS (" + code + " " + reason + ") @ " + u);
            failPreloadOnce(6, "HTTP error on JS : "+code+", "+reason);
        }
    }

    // Resource load errors: before the page finishes, main-frame errors (or any error when failing
    // on all errors) and critical JS resource errors fail the preload; the rest is only logged.
    @Override
    public void onReceivedError(WebResourceRequest req, WebResourceError err) {
        // Without an error object the code is Integer.MIN_VALUE and the description "n/a".
        final Uri u = req != null ? req.getUrl() : null;
        final boolean mainFrame = req != null && req.isForMainFrame();
        final int code = (err != null) ? err.getErrorCode() : Integer.MIN_VALUE;
        final CharSequence desc = (err != null) ? err.getDescription() : "n/a";

        if (isPageFinishedState()) {
            // Errors after page finished are not fatal
        } else if (mFailAll || mainFrame) {
            Log.d(TAG, "Main-frame onReceivedError (" + code + "): " + desc + " @ " + u);
            failPreloadOnce(6, "Load error " + code + " : " + desc);
            return;
        } else if (u != null && isJsCritical(u)) {
            // Same-URL gate: de-dup critical JS failures by URL
            if (mSeenScriptFailures.add(u.toString())) {
                Log.d(TAG, "JS onReceivedError (" + code + "): " + desc + " @ " + u);
                failPreloadOnce(6, "JS resource error " + code + " : " + desc);
            }
            return;
        }
        Log.w(TAG, "Non critical, onReceivedError, for " + u + ", code=" + code + ", desc=" + desc);
    }

    @Override
    public void onReceivedSslError(SslErrorHandler handler, SslError error) {
        // The handler is always cancelled, so the request never continues past an SSL error.
        // urlMatch treats an error on the WebView's current URL as a main-document failure.
        if (handler != null) handler.cancel();
        String errorUrl = null;
        if (error != null && error.getUrl() != null) errorUrl = error.getUrl();
        Uri furi = TextUtils.isEmpty(errorUrl) ? null : Uri.parse(errorUrl);
        boolean urlMatch = mWebView != null && !TextUtils.isEmpty(mWebView.getUrl())
                && TextUtils.equals(mWebView.getUrl(), errorUrl);
        if (!isPageFinishedState() && (mFailAll || urlMatch || isJsCritical(furi))) {
            failPreloadOnce(6, "SSL error "+(error != null ? error.toString() : "unknown")+" @ "+furi);
        } else {
            Log.w(TAG, "Non critical, onReceivedSslError for " + furi + ", "+(error != null ? error.toString() : "unknown"));
        }
    }

    @Override
    public boolean onConsoleMessage(ConsoleMessage cm) {
        final String msg = (cm != null) ? cm.message() : null;
        final String src = (cm != null) ? cm.sourceId() : null;
        Log.i(TAG, "Console message from " + src + " : " + msg);
        if (msg != null && (msg.contains("[OMID]") || msg.contains("[OMSDK]"))) {
            Log.d(TAG, "OMID Console: " + msg);
            return false;
        }
        // JS: "Failed to load resource: ... .js" - critical
        if (msg != null && msg.contains("Failed to load resource")
                && src != null && src.endsWith(".js")) {
            if (mSeenScriptFailures.add(src)) { // de-dup by URL
                Uri furi = null;
                try { furi = Uri.parse(src); } catch (Throwable ignored) {}
                if (!isPageFinishedState() && isJsCritical(furi)) {
                    failPreloadOnce(6, "JS console failure: " + msg + " @ " + src);
                } else {
                    Log.w(TAG, "Non-critical, console-js, for " + furi + " msg:" + msg);
                }
            }
        }
        return false;
    }

    @Override
    public boolean onRenderProcessGone(RenderProcessGoneDetail detail ) {
        Log.d(TAG, "Renderer process gone");
        String error_message = "Renderer process gone";
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            error_message += (detail != null && detail.didCrash()) ? ", crashed" : ", killed by system ";
        }
        mAbmPlayer.onPlayerDismissed(6, error_message);
        return true;
    }

    /**
     * Filters the tracker's payload before counting a click. {"tagName":"BODY"} is dropped as a
     * background click. {"tagName":"A","creativeReportsClicks":true,"mraidReady":true} is left to
     * the creative's MRAID flow. {"tagName":"DIV","creativeReportsClicks":true,"mraidReady":false}
     * is tracked.
     */
    void onHtmlClicked(String clickPayload) {
        if (clickPayload == null || clickPayload.isEmpty()) {
            Log.d(TAG, "onHtmlClicked called with empty payload, ignore");
            return;
        }

        if (clickPayload.length() > MAX_CLICK_PAYLOAD_CHARS) {
            Log.i(TAG, "onHtmlClicked payload too large (" + clickPayload.length() + " chars), ignoring");
            return;
        }

        // Parse the click metadata sent from JavaScript
        JSONObject metadata;
        String tagName;
        boolean creativeReportsClicks;
        boolean mraidReady;
        try {
            metadata = new JSONObject(clickPayload);
            tagName = metadata.optString("tagName");
            // optBoolean defaults to false, so a payload missing these fields is treated as a
            // creative that does not report its own clicks.
            creativeReportsClicks = metadata.optBoolean("creativeReportsClicks", false);
            mraidReady = metadata.optBoolean("mraidReady", false);
        }
        // Broad catch intentional: payload is JS-synthesized JSON; any parse failure
        // (including malformed strings) must be treated as invalid input, not a fatal error.
        catch (Exception e) {
            Log.i(TAG, "Failed to parse end card click payload (len=" + clickPayload.length() + ")", e);
            return;
        }

        // Ignore clicks on BODY element (static background clicks)
        if ("body".equalsIgnoreCase(tagName)) {
            Log.i(TAG, "Ignoring end card click on body element");
            return;
        }

        // If the end card creative uses MRAID clicks, wait for that flow (do not emit here)
        if (creativeReportsClicks && mraidReady) {
            Log.d(TAG, "onHtmlClicked, creative reports its own clicks. Ignore generic click.");
            return;
        }

        // Only track end card clicks if feature is enabled and creative does not self-report clicks
        if (mIsEndCard && mTrackEndCardClicks) {
            Log.d(TAG, "onHtmlClicked, creative does not self-report, endcard. Track IEC click.");
            trackCtaClick();
        } else {
            Log.d(TAG, "onHtmlClicked, endcard click tracking is off. Ignore generic click.");
        }
    }

    @Override
    public void onEngagementEvent(String engagementType) {
        Log.d(TAG, "onEngagementEvent called with: " + engagementType);
        AdProviderNameValuePairs nvp = new AdProviderNameValuePairs();
        nvp.add("event", engagementType);
        if (!mIsEndCard) {
            onPlayerEvent("engagement", Optional.of(nvp));
        }
    }

    @Override
    public void onReward() {
        Log.d(TAG, "onReward called");
        if (!mIsEndCard) {
            onPlayerEvent("reward_now", Optional.empty());
        }
    }

    /**
     * Main-ad clicks emit track_cta_click with no throttle. End card clicks are throttled on
     * uptime: clicks at 1000 and 1300 ms keep only the first, and one at 1600 ms passes because
     * 600 ≥ 500. compareAndSet lets only one of two concurrent callers that read the same last
     * value emit.
     */
    private void trackCtaClick() {

        if (mIsEndCard) {

            long now = SystemClock.uptimeMillis();
            long last = mLastEndcardClickEmitMs.get();

            if (last != Long.MIN_VALUE && now - last < ENDCARD_CLICK_THROTTLE_MS) {
                Log.d(TAG, "Throttled endcard click within " + ENDCARD_CLICK_THROTTLE_MS + "ms window");
                return;
            }

            if (!mLastEndcardClickEmitMs.compareAndSet(last, now)) {
                Log.d(TAG, "Throttled endcard click, concurrent emit won the window");
                return;
            }

            onPlayerEvent("html_end_card_click", Optional.empty());
        } else {
            onPlayerEvent("track_cta_click", Optional.empty());
        }
    }

    @Override
    public void onCtaClick(String ctaUrl) {
        Log.d(TAG, "onCtaClick called with URL: " + ctaUrl);
        trackCtaClick();
        handleOpenUrl(ctaUrl);
    }

    @Override
    public void onOpen(String ctaUrl) {
        Log.d(TAG, "onOpen called with URL: " + ctaUrl);
        trackCtaClick();
        handleOpenUrl(ctaUrl);
    }

    /**
     * Sends an open_url event carrying the URL. Opening it is left to the player.
     */
    public void handleOpenUrl(String ctaUrl) {
        AdProviderNameValuePairs nvp = new AdProviderNameValuePairs();
        nvp.add("url", ctaUrl);
        onPlayerEvent("open_url", Optional.of(nvp));
    }

    @Override
    public void onCriticalError(String errorMessage) {
        Log.d(TAG, "onCriticalError called with: " + errorMessage);
        mAbmPlayer.onPlayerDismissed(6, errorMessage);
    }

    @Override
    public void onClose() {
        Log.d(TAG, "onClose called");
        onPlayerEvent("close", Optional.empty());
    }

    @Override
    public void onUseCustomClose(boolean useCustomClose) {
        Log.d(TAG, "Custom close is not yet supported");
    }

    // ========== AbmWebviewVisibilityListener ==========

    @Override
    public void onVisibilityChanged(boolean isVisible) {
        Log.d(TAG, "onVisibilityChanged called with " + isVisible);
        mIsVisible = isVisible;
        if (isVisible && mVisibleTimeStart == 0) {
            mVisibleTimeStart = System.currentTimeMillis();
        }
        // Track the OMSDK impression once verification succeeded and the WebView is visible
        if (isVisible && mOmsdkVerificationSuccess && mAdVerification != null && mAdVerification.isValid()) {
            impressionOccured();
        } else if (isVisible) {
            // Verification not completed yet, start it if possible
            maybeStartScriptVerification();
        }

        // Notify viewability state to JavaScript
        if (mAbmHtmlBridge != null) {
            mAbmHtmlBridge.onVisibilityChanged(isVisible);
        }
    }

    /**
     * Start script verification if WebView is ready, visible and verification hasn't been completed yet
     */
    private void maybeStartScriptVerification() {
        if (!mJsVerificationCompleted && !mJsVerificationStarted && mIsVisible && isPageFinishedState()) {
            Log.d(TAG, "Starting script verification");
            startScriptVerification();
        }
    }

    /**
     * Start script verification process with retry logic
     */
    private void startScriptVerification() {
        if (mJsVerificationCompleted) {
            Log.d(TAG, "Verification already completed, skipping");
            return;
        }

        if (mJsVerificationStarted) {
            Log.d(TAG, "Verification already started, skipping");
            return;
        }

        if (mWebView == null) {
            Log.w(TAG, "Cannot verify: WebView is null");
            return;
        }

        if (!isPageFinishedState()) {
            Log.w(TAG, "Cannot verify, not finished: WebView state is " + mWebViewState);
            return;
        }

        mJsVerificationAttempts = 0;
        mJsVerificationStarted = true;
        Log.d(TAG, "Starting script verification process");
        performScriptVerification();
    }

    /**
     * Each run counts one attempt, even if evaluation throws. The callback runs on the main thread
     * and ignores results arriving after verification has completed.
     */
    private void performScriptVerification() {
        if (mJsVerificationCompleted) {
            abortScriptVerification("already_completed");
            return;
        }

        final AbmWebView webView = mWebView;
        if (webView == null) {
            Log.w(TAG, "Cannot verify: WebView is null");
            abortScriptVerification("webview_null");
            return;
        }

        mJsVerificationAttempts++;
        Log.d(TAG, "Verifying scripts (attempt " + mJsVerificationAttempts + "/" + MAX_VERIFICATION_ATTEMPTS + ")");

        // Returns a JSON string describing marker flags, OMID globals and MRAID state. A later
        // attempt may see more once async scripts load.
        final String verifyScript = "(function() {"
                + "  var result = {"
                + "    omid: {"
                + "      injected: typeof window.__OMID_INJECTED__ !== 'undefined' && window.__OMID_INJECTED__ === true,"
                + "      hasOmidGlobal: typeof window.omidBridge !== 'undefined' || typeof window.OmidVerificationClient !== 'undefined',"
                + "      hasOmid3p: typeof window.omid3p !== 'undefined',"
                + "      sessionReady: typeof window.omidSessionClient !== 'undefined'"
                + "    },"
                + "    mraid: {"
                + "      injected: typeof window.__MRAID_INJECTED__ !== 'undefined' && window.__MRAID_INJECTED__ === true,"
                + "      hasMraidObject: typeof window.mraid !== 'undefined',"
                + "      state: typeof window.mraid !== 'undefined' ? window.mraid.getState() : 'undefined',"
                + "      ready: typeof window.mraid !== 'undefined' && window.mraid.getState() !== 'loading'"
                + "    },"
                + "    timestamp: Date.now()"
                + "  };"
                + "  return JSON.stringify(result);"
                + "})();";

        try {
            webView.evaluateJavascript(verifyScript, result -> {
                if (mJsVerificationCompleted) {
                    abortScriptVerification("already_completed");
                    return;
                }

                try {
                    Log.d(TAG, "Script verification result: " + result);
                    handleVerificationResult(result);
                } catch (Exception e) {
                    Log.w(TAG, "Error handling script verification result", e);
                    abortScriptVerification("callback_exception");
                }
            });
        } catch (Exception e) {
            Log.w(TAG, "Error evaluating script verification", e);
            abortScriptVerification("evaluate_javascript_exception");
        }
    }

    /**
     * evaluateJavascript returns a JSON-encoded value, so the string comes back wrapped in quotes
     * with inner quotes escaped. Only \" is unescaped: "{\"omid\":{}}" becomes {"omid":{}}. A null
     * or empty result schedules a retry.
     */
    private void handleVerificationResult(String result) {
        if (TextUtils.isEmpty(result) || result.equals("null")) {
            Log.w(TAG, "Empty verification result");
            scheduleVerificationRetry();
            return;
        }

        try {
            String jsonString = result;
            if (jsonString.startsWith("\"") && jsonString.endsWith("\"")) {
                jsonString = jsonString.substring(1, jsonString.length() - 1);
                jsonString = jsonString.replace("\\\"", "\"");
            }

            JSONObject verificationObj = null;
            try {
                verificationObj = new JSONObject(jsonString);
            } catch (Exception e) {
                Log.w(TAG, "Verification result is not valid JSON, proceeding with manual parsing");
            }

            boolean omidInjected = false;
            boolean omidHasGlobal = false;
            boolean omidHasOmid3p = false;
            try {
                JSONObject omidObj = verificationObj != null && verificationObj.has("omid")
                        ? verificationObj.getJSONObject("omid") : null;
                if (omidObj != null) {
                    if (omidObj.has("injected")) omidInjected = omidObj.getBoolean("injected");
                    if (omidObj.has("hasOmidGlobal")) omidHasGlobal = omidObj.getBoolean("hasOmidGlobal");
                    if (omidObj.has("hasOmid3p")) omidHasOmid3p = omidObj.getBoolean("hasOmid3p");
                }
            } catch (Exception e) {
                Log.w(TAG, "Error parsing OMID verification result", e);
            }

            boolean mraidInjected = false;
            boolean mraidHasMraidObject = false;
            boolean mraidReady = false;
            String mraidState = "unknown";
            try {
                JSONObject mraidObj = verificationObj != null && verificationObj.has("mraid")
                        ? verificationObj.getJSONObject("mraid") : null;
                if (mraidObj != null) {
                    if (mraidObj.has("injected")) mraidInjected = mraidObj.getBoolean("injected");
                    if (mraidObj.has("hasMraidObject")) mraidHasMraidObject = mraidObj.getBoolean("hasMraidObject");
                    if (mraidObj.has("ready")) mraidReady = mraidObj.getBoolean("ready");
                    if (mraidObj.has("state")) mraidState = mraidObj.getString("state");
                }
            } catch (Exception e) {
                Log.w(TAG, "Error parsing MRAID verification result", e);
            }

            Log.i(TAG, "OM SDK: script injected: " + omidInjected
                    + ", OMID global: " + omidHasGlobal
                    + ", OMID 3P bridge: " + omidHasOmid3p);
            Log.i(TAG, "MRAID: script injected: " + mraidInjected
                    + ", MRAID object: " + mraidHasMraidObject
                    + ", state: " + mraidState
                    + ", ready: " + mraidReady);

            // OMID passes when its marker ran and either global is present. MRAID passes only when
            // the marker ran, window.mraid exists and its state is not loading. A page still
            // reporting "loading" retries.
            boolean omidSuccess = omidInjected && (omidHasGlobal || omidHasOmid3p);
            boolean mraidSuccess = mraidInjected && mraidHasMraidObject && mraidReady;

            // Without valid verification data, OMID counts as passed, so MRAID alone decides the
            // outcome.
            if (mAdVerification == null || !mAdVerification.isValid()) {
                Log.d(TAG, "No OMID verification required");
                omidSuccess = true;
            }

            boolean overallSuccess = omidSuccess && mraidSuccess;
            if (omidSuccess) {
                Log.i(TAG, "OMSDK script verification successful");
            } else {
                Log.w(TAG, "OMSDK script verification incomplete: OMSDK(injected:" + omidInjected + ", global:" + omidHasGlobal + ")");
            }
            if (mraidSuccess) {
                Log.i(TAG, "MRAID script verification successful.");
            } else {
                Log.w(TAG, "MRAID script verification incomplete: MRAID(injected:" + mraidInjected + ",object:"+ mraidHasMraidObject +",ready:"+mraidReady+")");
            }

            // Only full success completes verification here. A partial result, such as MRAID ready
            // but OMID missing, goes on retrying until attempts run out.
            mJsVerificationCompleted = overallSuccess;

            if (mJsVerificationCompleted) {
                notifyVerificationComplete(omidSuccess, mraidSuccess, "success");
            } else {
                scheduleVerificationRetry();
            }

        } catch (Exception e) {
            Log.w(TAG, "Error parsing verification result", e);
            scheduleVerificationRetry();
        }
    }

    /**
     * After the fifth attempt, verification is marked completed with both results false. No new
     * cycle starts and no impression is tracked from it.
     */
    private void scheduleVerificationRetry() {
        if (mJsVerificationAttempts >= MAX_VERIFICATION_ATTEMPTS) {
            Log.w(TAG, "Verification failed after " + MAX_VERIFICATION_ATTEMPTS + " attempts");
            mJsVerificationCompleted = true;
            notifyVerificationComplete(false, false, "max_attempts_exceeded");
            return;
        }

        Log.d(TAG, "Scheduling verification retry in " + VERIFICATION_RETRY_DELAY_MS + "ms");
        // postDelayed returns false when the looper is quitting. The cycle then aborts instead of
        // stalling with started still set.
        boolean scheduled = mJsVerificationHandler.postDelayed(this::performScriptVerification, VERIFICATION_RETRY_DELAY_MS);
        if (!scheduled) {
            Log.w(TAG, "Unable to schedule verification retry");
            abortScriptVerification("retry_schedule_failed");
        }
    }

    /**
     * Leaves mJsVerificationCompleted untouched, so the next visibility change can start a fresh
     * cycle through maybeStartScriptVerification.
     */
    private void abortScriptVerification(String reason) {
        finishScriptVerification();
        Log.d(TAG, "Script verification aborted, details: " + reason);
    }

    /**
     * Removes every pending callback on this handler and clears started, ending the current cycle.
     */
    private void finishScriptVerification() {
        mJsVerificationHandler.removeCallbacksAndMessages(null);
        mJsVerificationStarted = false;
    }

    /**
     * Results are stored before the impression check so a later onVisibilityChanged can still
     * trigger the impression. An impression needs OMID success and valid verification data.
     */
    private void notifyVerificationComplete(boolean omsdkSuccess, boolean mraidSuccess, String details) {

        mOmsdkVerificationSuccess = omsdkSuccess;
        mMraidVerificationSuccess = mraidSuccess;
        finishScriptVerification();

        Log.i(TAG, "Script verification status, omid=" +mOmsdkVerificationSuccess +", mraid="+mMraidVerificationSuccess+", details: " + details);
        if (mOmsdkVerificationSuccess && mAdVerification != null && mAdVerification.isValid()) {
            Log.d(TAG, "Track OMSDK impression");
            impressionOccured();
        }
    }

    /**
     * The flag is set only when the wrapper exists and is initialized. A skipped attempt can
     * therefore succeed on a later visibility change, while a sent impression is never repeated.
     */
    private void impressionOccured() {
        if (mOmsdkImpressionRequested) {
            Log.d(TAG, "OMSDK impression already requested, ignoring");
            return;
        }

        final OmSdkWrapper omSdkWrapper = mOmSdkWrapperRef != null ? mOmSdkWrapperRef.get() : null;
        if (omSdkWrapper != null && omSdkWrapper.isInitialized()) {
            mOmsdkImpressionRequested = true;
            Log.d(TAG, "Impression occurred after " + (mVisibleTimeStart - mLoadStartTime) + " ms since load start");
            omSdkWrapper.impressionOccurred();
        } else {
            Log.d(TAG, "OMSDK impression request skipped, wrapper is not ready");
        }
    }
}
