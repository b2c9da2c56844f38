/*
 * Robolectric tests that drive AbmAdProviderInterstitialAdGoogle as a placement would. They set
 * the activity, log tag and listener, load with an AdProviderNameValuePairs config and later call
 * show. load answers from another thread, so the tests spin the main looper until the Recorder
 * holds the expected number of events. They then compare those events as text, along with the
 * request that reached AdManagerInterstitialAd and the provider's reported properties. They cover
 * a full load, paid event and show, the request extras, silence after destroy, and failure codes.
 */
package com.king.abm.google;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Looper;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.admanager.AdManagerAdRequest;
import com.google.android.gms.ads.admanager.AdManagerInterstitialAd;
import com.ironsource.adqualitysdk.sdk.IronSourceAdQuality;
import com.king.abm.internal.AbmAdProviderRewardedAdListener;
import com.king.abm.internal.AdProviderNameValuePairs;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AbmAdProviderInterstitialAdGoogleTest {
    /**
     * The loaded-event text is expected to carry this ad unit as its adMediationPlacement.
     */
    private static final String AD_UNIT = "/6499/example/interstitial";

    /** Records each result as text; breadcrumbs are left out. */
    private static class Recorder implements AbmAdProviderRewardedAdListener {
        /**
         * The tests compare the whole list in order, so each result callback appends exactly one
         * entry.
         */
        final List<String> events = new ArrayList<>();

        @Override public void logBreadcrumb(String category, String message) { }
        @Override public void onAdLoaded(AdProviderNameValuePairs metadata) {
            events.add("onAdLoaded " + metadata.getValue("adResponseId") + " " + metadata.getValue("adNetworkClassName")
                    + " " + metadata.getValue("adMediationPlacement"));
        }
        @Override public void onLoadFailed(int errorCode, String message) { events.add("onLoadFailed " + errorCode + " " + message); }
        /**
         * Only the code is recorded for show failures, so their message is never asserted.
         */
        @Override public void onShowFailed(int errorCode, String message) { events.add("onShowFailed " + errorCode); }
        @Override public void onPlayCompleted() { events.add("onPlayCompleted"); }
        @Override public void onClosed(boolean completed) { events.add("onClosed " + completed); }
        @Override public void onPaidEvent(String value, String currencyCode, int precision) {
            events.add("onPaidEvent " + value + " " + currencyCode + " " + precision);
        }
    }

    private Activity mActivity;
    private Recorder mListener;

    @Before
    public void setUp() {
        mActivity = Robolectric.buildActivity(Activity.class).setup().get();
        mListener = new Recorder();
    }

    private AbmAdProviderInterstitialAdGoogle provider(Activity activity) {
        AbmAdProviderInterstitialAdGoogle p = new AbmAdProviderInterstitialAdGoogle();
        p.setActivity(activity);
        p.setLogTag("placement");
        p.setListener(mListener);
        return p;
    }

    /**
     * more must have an even length, because it is read as more[i], more[i + 1] pairs.
     */
    private static AdProviderNameValuePairs config(String adUnitId, String... more) {
        AdProviderNameValuePairs config = new AdProviderNameValuePairs();
        config.add("adUnitId", adUnitId);
        for (int i = 0; i < more.length; i += 2) {
            config.add(more[i], more[i + 1]);
        }
        return config;
    }

    /** load works on a thread of its own: runs the main looper until the listener has n results. */
    private void awaitEvents(int n) throws InterruptedException {
        // Gives up after 500 rounds of about 10 ms each, so a missing event ends in an assertion
        // failure rather than a hang.
        for (int i = 0; i < 500 && mListener.events.size() < n; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    @Test
    public void loadShowAndPaidEventReachListener() throws Exception {
        AbmAdProviderInterstitialAdGoogle p = provider(mActivity);
        p.load(config(AD_UNIT, "adQualityUserKey", "user-7", "admob_immersive_mode", "true"));
        awaitEvents(1);
        // The ad the SDK last handed out, so the test can report a paid event on it before show.
        AdManagerInterstitialAd ad = AdManagerInterstitialAd.getLastLoaded();
        // The expected listener text "1500.000" is this 1500000 divided by 1000, written with
        // three decimals.
        ad.reportPaidEvent(1500000L, "USD", 3);
        p.show();
        // Four events are expected: loaded, paid, play completed and closed with true.
        awaitEvents(4);

        assertEquals(Arrays.asList(
                "onAdLoaded " + ad.getResponseInfo().getResponseId() + " " + AdMobAdapter.class.getName() + " " + AD_UNIT,
                "onPaidEvent 1500.000 USD 3", "onPlayCompleted", "onClosed true"), mListener.events);
        // The adQualityUserKey entry in the config is expected to set the ad-quality SDK's user
        // id.
        assertEquals("user-7", IronSourceAdQuality.getInstance().getUserId());
        assertEquals("YES", p.getProperty("isPaidEventRequired"));
        assertEquals("NO", p.getProperty("isMetadataRequired"));
    }

    /** Loads with that config and gives the request that reached the SDK. */
    private AdManagerAdRequest requestFor(AdProviderNameValuePairs config) throws InterruptedException {
        // Clearing first makes awaitEvents(1) wait for this load's own result instead of an
        // earlier one.
        mListener.events.clear();
        provider(mActivity).load(config);
        awaitEvents(1);
        return AdManagerInterstitialAd.getLastLoaded().getRequest();
    }

    @Test
    public void requestCarriesConsentTestFlagsAndTargeting() throws Exception {
        AdProviderNameValuePairs targeted = config(AD_UNIT);
        // The targeting array holds flat pairs. A value starting with "|" is expected to split
        // into a list, so "|a|b" becomes [a, b], while "v1" stays a plain string.
        targeted.add("targetingKeyValues", new String[]{"k1", "v1", "k2", "|a|b"});
        AdManagerAdRequest request = requestFor(targeted);
        Bundle extras = request.getNetworkExtrasBundle(AdMobAdapter.class);
        // With no personalization flag stored in the activity's preferences, the request asks for
        // non-personalized ads with npa "1".
        assertEquals("1", extras.getString("npa"));
        assertNull(extras.getString("ft_ctype"));
        assertEquals("v1", request.getCustomTargeting().getString("k1"));
        assertEquals(Arrays.asList("a", "b"), request.getCustomTargeting().getStringArrayList("k2"));

        // Storing abm_gma_ads_personalized as true drops npa. commit writes synchronously, so the
        // next load already sees it.
        mActivity.getPreferences(Context.MODE_PRIVATE).edit().putBoolean("abm_gma_ads_personalized", true).commit();
        extras = requestFor(config(AD_UNIT, "gmaFtCreativeType", "video")).getNetworkExtrasBundle(AdMobAdapter.class);
        assertNull(extras.getString("npa"));
        assertEquals("video", extras.getString("ft_ctype"));
        assertEquals("true", extras.getString("is_test_request"));
        // With personalization on and no gmaFtCreativeType, the request carries no AdMob extras
        // bundle at all. So is_test_request above only came along with ft_ctype.
        assertNull(requestFor(config(AD_UNIT)).getNetworkExtrasBundle(AdMobAdapter.class));
    }

    @Test
    public void sdkAnswerAfterDestroyReachesNoOne() throws Exception {
        // The previously loaded ad, kept so the loop can tell when this load's ad has arrived.
        AdManagerInterstitialAd before = AdManagerInterstitialAd.getLastLoaded();
        AbmAdProviderInterstitialAdGoogle p = provider(mActivity);
        p.load(config(AD_UNIT));
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        // The loop runs main-looper tasks one at a time and stops as soon as the new ad appears.
        // That way destroy happens before the rest of the queued work runs.
        for (int i = 0; i < 500 && AdManagerInterstitialAd.getLastLoaded() == before; i++) {
            if (main.isIdle()) Thread.sleep(10); else main.runOneTask();
        }
        p.destroy();
        main.idle();
        assertEquals(new ArrayList<String>(), mListener.events);
    }

    @Test
    public void failuresReachListener() throws Exception {
        // A null activity fails with 404 and a fixed message, an empty ad unit fails with code 1,
        // and show without a loaded ad fails with 404.
        provider(null).load(config(AD_UNIT));
        awaitEvents(1);
        AbmAdProviderInterstitialAdGoogle p = provider(mActivity);
        p.load(config(""));
        awaitEvents(2);
        p.show();
        awaitEvents(3);

        assertEquals(Arrays.asList("onLoadFailed 404 Ad Failed to Load, Activity is null",
                "onLoadFailed 1 Invalid request: empty ad unit id", "onShowFailed 404"), mListener.events);
    }
}
