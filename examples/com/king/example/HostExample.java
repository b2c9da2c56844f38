package com.king.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.google.android.gms.ads.admanager.AdManagerInterstitialAd;
import com.king.abm.adapter.AbmAdapterLoader;
import com.king.abm.google.AbmAdProviderInterstitialAdGoogle;
import com.king.abm.internal.AbmAdProviderRewardedAdListener;
import com.king.abm.internal.AbmMixedChapterContent;
import com.king.abm.internal.AdProviderNameValuePairs;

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
    public void adapterLoading() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AbmAdapterLoader loader = new AbmAdapterLoader("com.king.abm.adquality.IronSourceAdQualityAdapter", activity);
        loader.init(0x1234L, new String[]{"ironsource_app_key", "example-app-key", "soomla_test_mode", "true"});
        shadowOf(Looper.getMainLooper()).idle(); // the engine's onSDKInitializedJNI prints the result
        System.out.println("adapter loading: version " + loader.getVersion());
        loader.destroy();
    }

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
        AdProviderNameValuePairs config = new AdProviderNameValuePairs();
        config.add("adUnitId", "/6499/example/interstitial");
        config.add("adQualityUserKey", "example-user");
        config.add("targetingKeyValues", new String[]{"level", "12", "tags", "|puzzle|daily"});
        provider.load(config);
        // load builds its request on a thread of its own, then the SDK answers on the main looper
        for (int i = 0; i < 500 && AdManagerInterstitialAd.getLastLoaded() == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        shadowOf(Looper.getMainLooper()).idle();
        AdManagerInterstitialAd.getLastLoaded().reportPaidEvent(1500000L, "USD", 3);
        provider.show();
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("google interstitial: isPaidEventRequired " + provider.getProperty("isPaidEventRequired")
                + ", duration " + provider.getDuration());
    }
}
