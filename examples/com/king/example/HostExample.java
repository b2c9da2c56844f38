/*
 * Drives ad, messaging, attribution, support, age-signal and consent components under Robolectric.
 * Each JUnit test builds its objects directly, feeds them input as the hosting engine or a WebView
 * would, and prints what comes back instead of asserting. Device state is read back through
 * Robolectric's shadowOf, such as the vibrator's last pattern, a WebView's registered JavaScript
 * interfaces or the next started intent. Asynchronous work is drained by idling the main looper.
 * Where another thread is involved, a test polls with short sleeps and a bounded count before
 * reading results.
 */
package com.king.example;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.Vibrator;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.work.Configuration;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.impl.utils.SynchronousExecutor;
import androidx.work.testing.WorkManagerTestInitHelper;

import com.braze.models.inappmessage.InAppMessageHtml;
import com.braze.ui.inappmessage.BrazeInAppMessageManager;
import com.braze.ui.inappmessage.views.InAppMessageHtmlBaseView;
import com.google.android.gms.ads.admanager.AdManagerInterstitialAd;
import com.king.abm.adapter.AbmAdapterLoader;
import com.king.abm.google.AbmAdProviderInterstitialAdGoogle;
import com.king.abm.internal.AbmAdPlayer;
import com.king.abm.internal.AbmAdProviderRewardedAdListener;
import com.king.abm.internal.AbmHtmlFragment;
import com.king.abm.internal.AbmHtmlPage;
import com.king.abm.internal.AbmMixedChapterContent;
import com.king.abm.internal.AdProviderNameValuePairs;
import com.king.abm.internal.HapticPlaybackController;
import com.king.abm.internal.HapticPlaybackController.HapticEntry;
import com.king.abm.internal.HapticPlaybackController.ImpactEntry;
import com.king.abm.internal.HapticPlaybackController.PatternEntry;
import com.king.abm.internal.HapticPlaybackController.Schedule;
import com.king.abm.internal.debugviewer.DebugViewerActivity;
import com.king.abm.internal.debugviewer.ShadowDebugViewerApi;
import com.king.usdk.ada.AdaActivity;
import com.king.usdk.appsflyer.AppsFlyerModule;
import com.king.usdk.appsflyer.ShadowAppsFlyerModule;
import com.king.usdk.braze.CustomInAppMessageViewFactory;
import com.king.usdk.braze.bridge.ShadowWebViewJsBridge;
import com.king.usdk.braze.bridge.WebViewJsBridge;
import com.king.usdk.braze.errormonitor.WebViewErrorMonitor;
import com.king.usdk.privacyagecompliance.ShadowUsdkSamsungAgeSignals;
import com.king.usdk.privacyagecompliance.UsdkSamsungAgeSignals;
import com.lansano.otpublishers.headless.Internal.Preferences.SharedPreferencesProvider;
import com.lansano.otpublishers.headless.Public.OTPublishersHeadlessSDK;
import com.lansano.otpublishers.headless.R;
import com.lansano.otpublishers.headless.cmp.globaloptout.DsarApiServer;
import com.lansano.otpublishers.headless.cmp.globaloptout.GlobalOptOutDialog;
import com.lansano.otpublishers.headless.cmp.globaloptout.GlobalOptOutDsarManager;
import com.lansano.otpublishers.headless.cmp.globaloptout.GlobalOptOutDsarManager.DsarHelper;
import com.lansano.otpublishers.headless.cmp.globaloptout.OTCMPDSARWorker;
import com.lansano.otpublishers.headless.cmp.globaloptout.data.GlobalOptOutData;
import com.sec.android.app.samsungapps.provider.AgeSignalProvider;
import kotlin.Unit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import org.robolectric.shadows.ShadowLooper;

/**
 * Plays the game's native engine under Robolectric: one method a module creates the module's classes as the
 * engine does and prints what comes back. Run: mvn -B test -Dtest=HostExample
 */
@RunWith(RobolectricTestRunner.class)
public class HostExample {

    /**
     * Builds a haptic controller from a global schedule of two impact entries and one per-video
     * schedule holding a single pattern entry. It then steps progress through the controller while
     * the debug listener prints each firing alongside what the vibrator shadow last received.
     */
    @Test
    public void haptics() {
        Application app = RuntimeEnvironment.getApplication();
        // Android requires VIBRATE to use the Vibrator, so granting it through the application
        // shadow gives the controller that permission in the test.
        shadowOf(app).grantPermissions(Manifest.permission.VIBRATE);
        Vibrator vibrator = app.getSystemService(Vibrator.class);
        Schedule global = new Schedule(new HapticEntry[] {new ImpactEntry(0, 0), new ImpactEntry(1500, 2)});
        Schedule video = new Schedule(new HapticEntry[] {new PatternEntry(500, new float[] {0f, 0.2f},
                new float[] {0.5f, 1f}, new float[] {0.5f, 0.5f}, new int[] {0, 1}, new float[] {0f, 0.3f})});
        HapticPlaybackController haptics = new HapticPlaybackController(vibrator, global,
                new Schedule[] {video}, app, false);
        // getMilliseconds and getPattern report only the last vibrate call the shadow recorded, so
        // each printed line shows the vibrator as of that firing, not a history.
        haptics.setDebugListener((count, intensity) -> System.out.println("haptic " + count + " fired, intensity "
                + intensity + ", vibrator: " + shadowOf(vibrator).getMilliseconds() + " ms "
                + Arrays.toString(shadowOf(vibrator).getPattern())));
        // The controller is started at 0 before any progress arrives, and stopped once the loop is
        // done.
        haptics.start(0);
        // Makes nine progress calls, 0, 250, ... 2000 in steps of 250. The value 1500 given to the
        // second impact entry is the seventh step, and 2000 goes past it.
        for (int ms = 0; ms <= 2000; ms += 250) {
            haptics.onProgress(ms, ms);
        }
        haptics.stop();
    }

    /**
     * Builds two pieces of mixed chapter content through the four- and six-argument constructors
     * and prints the media path and type each reports; only the second is asked for its aspect
     * mode.
     */
    @Test
    public void mixedChapterContent() {
        AbmMixedChapterContent video = new AbmMixedChapterContent("/ads/clip.mp4", "15", null, null);
        AbmMixedChapterContent gif = new AbmMixedChapterContent("/ads/loop.gif", "5", null, false, "fit", null);
        System.out.println("mixed chapter: " + video.getMediaPath() + " is " + video.getType()
                + ", " + gif.getMediaPath() + " is " + gif.getType() + " (" + gif.getAspectMode() + ")");
    }

    /**
     * Installs a custom in-app message view factory and builds an HTML message view from it. It
     * then plays the page's side of the JavaScript bridge and the error monitor by calling their
     * registered interfaces directly, as page script would.
     */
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
        // getInAppMessageViewFactory below is expected to return this factory for the HTML
        // message, which the printed view and client class names make visible.
        BrazeInAppMessageManager.getInstance().setCustomInAppMessageViewFactory(
                new CustomInAppMessageViewFactory(new WebViewJsBridge(0x42L), new WebViewErrorMonitor(listener)));
        InAppMessageHtml message = new InAppMessageHtml();
        message.setMessage("<html><body><button>Claim</button></body></html>");
        View view = BrazeInAppMessageManager.getInstance().getInAppMessageViewFactory(message)
                .createInAppMessageView(activity, message);
        // The cast assumes the factory produced an HTML base view; getMessageWebView gives the
        // WebView whose client and JavaScript interfaces are used below.
        WebView webView = ((InAppMessageHtmlBaseView) view).getMessageWebView();
        System.out.println("braze: " + view.getClass().getSimpleName() + ", client "
                + webView.getWebViewClient().getClass().getSimpleName());

        // The page's JS calls window._usdk.callNative('getBoosters', {level: 12}); the engine answers it
        ShadowWebViewJsBridge.answer("getBoosters", "{\"hammer\":3}");
        // getJavascriptInterface returns the object that was added to the WebView under the name
        // UsdkBridge, so the call below enters where page script would.
        WebViewJsBridge pageBridge = (WebViewJsBridge) shadowOf(webView).getJavascriptInterface("UsdkBridge");
        // The JSON payload carries the method name, its arguments and callbackId 1, the same
        // method the answer above was registered for.
        pageBridge._invokeNative("{\"method\":\"getBoosters\",\"args\":{\"level\":12},\"callbackId\":1}");
        // Idling runs whatever the call posted to the main looper, so any JavaScript it evaluates
        // is recorded before the next line reads it.
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("braze: page evaluates " + shadowOf(webView).getLastEvaluatedJavascript());

        // The page's error hook reports an uncaught error, then the renderer goes away
        ((WebViewErrorMonitor) shadowOf(webView).getJavascriptInterface("UsdkErrorMonitor")).onRuntimeError(
                "{\"type\":\"uncaught_exception\",\"msg\":\"x is undefined\",\"src\":\"\",\"line\":4,\"col\":9}");
        // Runs what the error report posted, so its output comes before the renderer loss.
        shadowOf(Looper.getMainLooper()).idle();
        // Calls the client's renderer-gone callback directly with a detail that reports a crash.
        // Per WebViewClient, returning true tells the system the app dealt with the loss, while
        // false lets the app process be killed.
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

    /**
     * Loads an adapter class by name for the activity, initialises it with a handle and settings,
     * and prints its version before destroying it.
     */
    @Test
    public void adapterLoading() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AbmAdapterLoader loader = new AbmAdapterLoader("com.king.abm.adquality.IronSourceAdQualityAdapter", activity);
        // The settings array holds two name/value pairs laid out one after another: four strings,
        // with the names at even indices.
        loader.init(0x1234L, new String[]{"ironsource_app_key", "example-app-key", "soomla_test_mode", "true"});
        shadowOf(Looper.getMainLooper()).idle(); // the engine's onSDKInitializedJNI prints the result
        System.out.println("adapter loading: version " + loader.getVersion());
        // destroy comes last, so the adapter is released only after its version has been read.
        loader.destroy();
    }

    /**
     * Drives the interstitial provider through set-up, load, a paid event and show. Its listener
     * prints each callback, including the three metadata values it receives on load.
     */
    @Test
    public void googleInterstitial() throws InterruptedException {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AbmAdProviderInterstitialAdGoogle provider = new AbmAdProviderInterstitialAdGoogle();
        provider.setActivity(activity);
        provider.setLogTag("example_placement");
        provider.setListener(new AbmAdProviderRewardedAdListener() {
            @Override public void logBreadcrumb(String category, String message) { }
            @Override public void onAdLoaded(AdProviderNameValuePairs metadata) {
                System.out.println("google interstitial: loaded " + metadata.getValue("adResponseId") + " from "
                        + metadata.getValue("adNetworkClassName") + " placement " + metadata.getValue("adMediationPlacement"));
            }
            @Override public void onLoadFailed(int errorCode, String message) {
                System.out.println("google interstitial: load failed " + errorCode + " " + message);
            }
            @Override public void onShowFailed(int errorCode, String message) {
                System.out.println("google interstitial: show failed " + errorCode + " " + message);
            }
            @Override public void onPlayCompleted() { System.out.println("google interstitial: play completed"); }
            @Override public void onClosed(boolean completed) { System.out.println("google interstitial: closed " + completed); }
            @Override public void onPaidEvent(String value, String currencyCode, int precision) {
                System.out.println("google interstitial: paid " + value + " " + currencyCode + " precision " + precision);
            }
        });
        // The config collects the ad unit, a user key and targeting. targetingKeyValues is one
        // flat array of four strings: level with 12, and tags with its bar-separated value.
        AdProviderNameValuePairs config = new AdProviderNameValuePairs();
        config.add("adUnitId", "/6499/example/interstitial");
        config.add("adQualityUserKey", "example-user");
        config.add("targetingKeyValues", new String[]{"level", "12", "tags", "|puzzle|daily"});
        provider.load(config);
        // load builds its request on a thread of its own, then the SDK answers on the main looper
        for (int i = 0; i < 500 && AdManagerInterstitialAd.getLastLoaded() == null; i++) {
            // The wait is bounded at 500 rounds of 10 ms, about five seconds, and ends early once
            // the SDK class reports a last loaded ad. Each round idles the main looper so anything
            // posted there by the answer can run.
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // One more idle after the loop runs callbacks posted by the answer itself before the paid
        // event is raised.
        shadowOf(Looper.getMainLooper()).idle();
        // Raises a paid event on the ad the SDK last loaded, before show, so the provider's
        // handling shows up in the listener's output.
        AdManagerInterstitialAd.getLastLoaded().reportPaidEvent(1500000L, "USD", 3);
        provider.show();
        shadowOf(Looper.getMainLooper()).idle();
        // Both values are read after show and its idle, so they reflect the provider once it has
        // shown.
        System.out.println("google interstitial: isPaidEventRequired " + provider.getProperty("isPaidEventRequired")
                + ", duration " + provider.getDuration());
    }

    /**
     * Fills the debug API with placements and launches the viewer with two handles, then prints
     * its title and visible texts. It then opens the Config entry and prints again once formatted
     * JSON has appeared.
     */
    @Test
    public void debugViewerPlacements() throws Exception {
        // The engine's debug data, then its intent with the DebugManager and DebugService handles.
        ShadowDebugViewerApi.reset();
        // After reset, four placements are put, with ids 10, 20, 21 and 30. Only the first carries
        // every trailing value; the others pass null for some or all of them.
        ShadowDebugViewerApi.putPlacement("10", "interstitial", false, 3, new String[]{"2", "timeout"},
                "{\"placement\":\"interstitial\",\"floor\":[0.5,1]}", "{\"fill\":true}");
        ShadowDebugViewerApi.putPlacement("20", "banner", true, 1, null, "{\"slots\":2}", null);
        ShadowDebugViewerApi.putPlacement("21", "banner_1", false, 0, null, null, null);
        ShadowDebugViewerApi.putPlacement("30", "rewarded", false, 0, null, null, null);
        // Under Robolectric, startActivity only records the intent; the two extras carry the
        // handles the viewer reads.
        RuntimeEnvironment.getApplication().startActivity(new Intent(RuntimeEnvironment.getApplication(),
                DebugViewerActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                .putExtra(DebugViewerActivity.EXTRA_DEBUG_HANDLE, 0x7001L)
                .putExtra(DebugViewerActivity.EXTRA_DEBUG_SERVICE_HANDLE, 0x7002L));
        // The recorded intent is taken back and given to buildActivity, so the activity is created
        // with the same extras it would get when launched.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        DebugViewerActivity activity = Robolectric.buildActivity(DebugViewerActivity.class, started).setup().get();
        // Texts are gathered only under the fragment container, which is why the action bar title
        // is printed separately.
        View root = activity.findViewById(activity.getFragmentContainerViewId());
        System.out.println("debug viewer: " + activity.getSupportActionBar().getTitle() + " " + shownTexts(root));
        // getTouchables lists the touchable views in the tree; every one that is a TextView whose
        // text is exactly Config is clicked.
        for (View v : root.getTouchables()) {
            if (v instanceof TextView && "Config".equals(((TextView) v).getText().toString())) v.performClick();
        }
        // The JSON screen formats off the main thread: wait for its lines.
        for (int i = 0; i < 100 && !shownTexts(root).contains("}"); i++) {
            // List.contains compares whole elements, so the wait ends when some shown TextView's
            // text is exactly a single closing brace, such as the closing line of a formatted JSON
            // object. Otherwise it stops after 100 rounds of 20 ms, about two seconds.
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Printed again after the Config click, the title and texts show the screen that click
        // opened.
        System.out.println("debug viewer: " + activity.getSupportActionBar().getTitle() + " " + shownTexts(root));
    }

    /**
     * Walks the view tree depth first, adding a TextView's text before its children's, so texts
     * come in tree order. A view that is not shown, itself or through a hidden ancestor,
     * contributes nothing: its children are still visited, but they fail the same isShown check.
     * Buttons are TextViews, so their labels are collected too.
     */
    private static List<String> shownTexts(View view) {
        List<String> texts = new ArrayList<>();
        if (view instanceof TextView && view.isShown()) texts.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.addAll(shownTexts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts;
    }

    /**
     * Creates the support activity and prints the first toolbar menu item and the chat view's
     * class, then fires the Done action and prints whether the activity is finishing.
     */
    @Test
    public void adaSupportScreen() {
        AdaActivity activity = Robolectric.buildActivity(AdaActivity.class).setup().get();
        // Idling the main looper lets anything the activity posted during set-up run before the
        // toolbar and its menu are read.
        ShadowLooper.idleMainLooper();
        // The toolbar is found as the first child of the chat view's parent, so this depends on
        // the layout placing the toolbar at index 0 beside the chat view.
        Toolbar toolbar = (Toolbar) ((ViewGroup) activity.getAdaView().getParent()).getChildAt(0);
        System.out.println("ada: toolbar menu " + toolbar.getMenu().getItem(0).getTitle() + ", chat view "
                + activity.getAdaView().getClass().getSimpleName());
        // performIdentifierAction runs the menu item with that id as if it had been selected;
        // flags 0 asks for no extra behaviour.
        toolbar.getMenu().performIdentifierAction(com.king.usdk.ada.R.id.action_done, 0);
        System.out.println("ada: Done pressed, finishing " + activity.isFinishing());
    }

    /**
     * Creates the attribution module with two handles and its settings, sets a customer user id,
     * starts it and disconnects it, then prints the calls ShadowAppsFlyerModule recorded.
     */
    @Test
    public void appsFlyer() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AppsFlyerModule module = new AppsFlyerModule(activity, 1L, 42L, "install-1", "ru-1", true, "dev-key");
        module.setCustomerUserId("player-7");
        module.start();
        // Disconnecting happens before printing, so the printed list holds everything recorded up
        // to that point.
        module.disconnectFromNativeSide();
        System.out.println("appsflyer: engine got " + ShadowAppsFlyerModule.calls);
    }

    /**
     * Installs an age signal provider with a signed-in user and writes a location setting. It then
     * makes two requests, printing what ShadowUsdkSamsungAgeSignals.next returns after each, so
     * every printed result pairs with the request just before it.
     */
    @Test
    public void samsungAgeSignals() throws InterruptedException {
        Application context = RuntimeEnvironment.getApplication();
        AgeSignalProvider.install(context, 1.0f).signIn("2011-06-30", "2025-01-10");
        // gs_location_state is written to Settings.Secure through the application's content
        // resolver, where a request can read it as a device setting.
        Settings.Secure.putString(context.getContentResolver(), "gs_location_state", "TX");
        UsdkSamsungAgeSignals.request(context, 1, -1, 500);
        System.out.println("samsung age signals: engine got " + ShadowUsdkSamsungAgeSignals.next());
        UsdkSamsungAgeSignals.request(context, 2, 4, 500);
        System.out.println("samsung age signals (debug scenario 4): engine got " + ShadowUsdkSamsungAgeSignals.next());
    }

    /**
     * Runs a global opt-out from dialog to server. Stored opt-out data points the request API at a
     * local server, and the dialog is shown and submitted with an email. The submit callback sends
     * the request, queued worker runs are completed through the WorkManager test driver, and then
     * the server's record, the saved response and consent are printed.
     */
    @Test
    public void globalOptOut() throws Exception {
        // The SDK's caller: an activity with a fragment; the SDK's global opt-out data points its DSAR API at the
        // stand-in on loopback
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        FragmentManager fm = activity.getSupportFragmentManager();
        // commitNow adds the fragment synchronously, so the fragment manager already holds it when
        // the dialog is shown.
        fm.beginTransaction().add(new Fragment(), "game").commitNow();
        // The test WorkManager must be initialised before WorkManager.getInstance is first called.
        // SynchronousExecutor runs work on the calling thread, so a worker has finished by the
        // time setAllConstraintsMet returns.
        WorkManagerTestInitHelper.initializeTestWorkManager(activity,
                new Configuration.Builder().setExecutor(new SynchronousExecutor()).build());
        // try-with-resources closes the server when the block ends, including after an exception;
        // its token matches the jwtToken written into the stored data below.
        try (DsarApiServer server = new DsarApiServer("example-jwt")) {
            // commit writes synchronously, so the stored data is in place before anything below
            // reads it. Its domainUrl is the server's url, which points requests at that server.
            new SharedPreferencesProvider(activity, ".OT_CMP_DEFAULT_USER").getSharedPreferences().edit()
                    .putString(GlobalOptOutData.STORAGE_KEY, "{\"jwtToken\":\"example-jwt\",\"orgId\":\"org-1\","
                            + "\"domainUrl\":\"" + server.url() + "\",\"language\":\"en\",\"countryCode\":\"US\","
                            + "\"purposes\":[{\"id\":\"C0002\"},{\"id\":\"C0004\"}]}").commit();
            OTPublishersHeadlessSDK sdk = new OTPublishersHeadlessSDK(activity);
            // The session begun here is ended by resetSession at the end of the block.
            DsarHelper.startSession(activity);
            // Each of the four Kotlin function arguments returns Unit.INSTANCE, because a Java
            // lambda for a Unit-typed function must return the Unit value.
            GlobalOptOutDialog.GlobalOptOutConfig config = new GlobalOptOutDialog.GlobalOptOutConfig(
                    "Opt out of data sharing", "Enter your email to send the request.", "Cancel", "Submit request",
                    "name@email.com", "Close", "#FFFFFF", "#222222", null, "#0055AA", "#FFFFFF", null, null,
                    null, null, null,
                    email -> {
                        System.out.println("opt-out onSubmit: " + email);
                        // On submit, a manager built for this activity and SDK sends the email
                        // with purposes C0002 and C0004, the data loaded from the preferences
                        // written above, and a JSON map giving both purposes 1.
                        GlobalOptOutDsarManager.submitGlobalOptOutRequest(new GlobalOptOutDsarManager(activity, sdk),
                                email, Arrays.asList("C0002", "C0004"), GlobalOptOutData.load(activity),
                                true, "{\"C0002\":1,\"C0004\":1}");
                        return Unit.INSTANCE;
                    },
                    () -> { System.out.println("opt-out onCancel"); return Unit.INSTANCE; },
                    () -> { System.out.println("opt-out onClose"); return Unit.INSTANCE; },
                    () -> { System.out.println("opt-out onDismissWithAction"); return Unit.INSTANCE; });
            // Companion.show is the Kotlin companion object's method reached from Java; idling
            // afterwards lets the dialog come up before requireDialog is checked.
            GlobalOptOutDialog.Companion.show(fm, config);
            shadowOf(Looper.getMainLooper()).idle();
            DialogFragment dialog = (DialogFragment) fm.findFragmentByTag("OTGlobalOptOutDialog");
            System.out.println("opt-out dialog shown: " + dialog.requireDialog().isShowing());
            ((EditText) dialog.requireView().findViewById(R.id.ot_optout_email_input)).setText("player@example.com");
            // Clicking submit after the email text is set starts the submit path. After idling, a
            // missing tag means the dialog has removed itself.
            dialog.requireView().findViewById(R.id.ot_optout_submit_btn).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            System.out.println("opt-out dialog dismissed: " + (fm.findFragmentByTag("OTGlobalOptOutDialog") == null));

            WorkManager workManager = WorkManager.getInstance(activity);
            // Runs are looked up by the worker class name used as a tag. setAllConstraintsMet lets
            // each run execute, and with the synchronous executor it has finished when
            // getWorkInfoById reads its state and output message.
            for (WorkInfo work : workManager.getWorkInfosByTag(OTCMPDSARWorker.class.getName()).get()) {
                WorkManagerTestInitHelper.getTestDriver(activity).setAllConstraintsMet(work.getId());
                WorkInfo done = workManager.getWorkInfoById(work.getId()).get();
                System.out.println("DSAR work " + done.getState() + ": "
                        + done.getOutputData().getString(OTCMPDSARWorker.API_MESSAGE_KEY));
            }
            // optOuts is read after the work has run, so it shows what the server received.
            System.out.println("DSAR server recorded: " + server.optOuts);
            System.out.println("saved OT_GlobalOptOut " + DsarHelper.INSTANCE.getSavedDsarApiResponse(activity)
                    + ", consent C0002=" + sdk.getConsentStatusForGroupId("C0002") + ", consented in session: "
                    + DsarHelper.INSTANCE.containsConsentedPurpose(Arrays.asList("C0002", "C0004")));
            // Ends the session started above, before the server is closed by the try block.
            DsarHelper.resetSession();
        }
    }

    /**
     * The ad player's part: an HTML creative on disk becomes an AbmHtmlPage, which loads it with MRAID into its
     * WebView, shown by an AbmHtmlFragment. Robolectric runs no page script, so the WebView's callbacks are made here as a WebView makes them:
     * the page finishes, then the creative's MRAID calls arrive as navigations.
     */
    @Test
    public void htmlAdPage() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The creative is written to the cache directory as UTF-8 so its path can be passed in the
        // custom map as content_file_path.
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
                // When the event carries data, its url value is appended; otherwise only the event
                // name is printed.
                System.out.println("html page: event " + event + data.map(d -> " url=" + d.getValue("url")).orElse(""));
            }
        };
        Map<String, String> customMap = new HashMap<>();
        customMap.put("ad_index", "0");
        customMap.put("content_file_path", creative.getPath());
        AbmHtmlPage page = new AbmHtmlPage(context, player, customMap);
        page.startAd();
        WebView webView = page.getWebView();
        // Polls until the WebView has a client, up to 500 rounds of 10 ms, idling the main looper
        // each round; the client being set is taken as the sign that loading has begun.
        for (int i = 0; i < 500 && shadowOf(webView).getWebViewClient() == null; i++) {
            Thread.sleep(10);
            shadowOf(getMainLooper()).idle();
        }
        // getLastLoadDataWithBaseURL returns what was last passed to loadDataWithBaseURL; data is
        // the HTML string itself.
        String html = shadowOf(webView).getLastLoadDataWithBaseURL().data;
        // startsWith checks that a script now opens the head, ahead of the creative's own markup.
        System.out.println("html page: loading " + html.length() + " chars, MRAID first in the head: "
                + html.startsWith("<html><head><script"));
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        // With commitNow, AbmHtmlFragment's onViewCreated runs at once: it moves the page's
        // WebView into the fragment's container and hands the page this fragment.
        activity.getSupportFragmentManager().beginTransaction()
                .add(android.R.id.content, new AbmHtmlFragment(page)).commitNow();

        // The client's callbacks are invoked directly in the order a WebView makes them: page
        // finished first, then the two navigations.
        WebViewClient client = shadowOf(webView).getWebViewClient();
        client.onPageFinished(webView, AbmHtmlPage.BASE_HTTPS);
        // The url query is percent-encoded; Uri.getQueryParameter decodes it, so a handler reading
        // url gets the plain shop address.
        client.shouldOverrideUrlLoading(webView, navigation("mraid://open?url=https%3A%2F%2Fshop.example.test%2F"));
        client.shouldOverrideUrlLoading(webView, navigation("mraid://close"));
        // The page is disposed before its injected file is deleted.
        page.dispose();
        page.deleteInjectedFile();
    }

    /**
     * Builds the request that WebViewClient.shouldOverrideUrlLoading takes: a main-frame GET with
     * a user gesture, no redirect, and an empty header map created fresh on each call.
     */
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
