package com.king.example;

import android.app.Activity;
import android.app.Application;
import android.provider.Settings;
import android.view.ViewGroup;

import androidx.appcompat.widget.Toolbar;

import com.king.abm.internal.AbmMixedChapterContent;
import com.king.usdk.ada.AdaActivity;
import com.king.usdk.appsflyer.AppsFlyerModule;
import com.king.usdk.appsflyer.ShadowAppsFlyerModule;
import com.king.usdk.privacyagecompliance.ShadowUsdkSamsungAgeSignals;
import com.king.usdk.privacyagecompliance.UsdkSamsungAgeSignals;
import com.sec.android.app.samsungapps.provider.AgeSignalProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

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
    public void adaSupportScreen() {
        AdaActivity activity = Robolectric.buildActivity(AdaActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        Toolbar toolbar = (Toolbar) ((ViewGroup) activity.getAdaView().getParent()).getChildAt(0);
        System.out.println("ada: toolbar menu " + toolbar.getMenu().getItem(0).getTitle() + ", chat view "
                + activity.getAdaView().getClass().getSimpleName());
        toolbar.getMenu().performIdentifierAction(com.king.usdk.ada.R.id.action_done, 0);
        System.out.println("ada: Done pressed, finishing " + activity.isFinishing());
    }

    @Test
    public void appsFlyer() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AppsFlyerModule module = new AppsFlyerModule(activity, 1L, 42L, "install-1", "ru-1", true, "dev-key");
        module.setCustomerUserId("player-7");
        module.start();
        module.disconnectFromNativeSide();
        System.out.println("appsflyer: engine got " + ShadowAppsFlyerModule.calls);
    }

    @Test
    public void samsungAgeSignals() throws InterruptedException {
        Application context = RuntimeEnvironment.getApplication();
        AgeSignalProvider.install(context, 1.0f).signIn("2011-06-30", "2025-01-10");
        Settings.Secure.putString(context.getContentResolver(), "gs_location_state", "TX");
        UsdkSamsungAgeSignals.request(context, 1, -1, 500);
        System.out.println("samsung age signals: engine got " + ShadowUsdkSamsungAgeSignals.next());
        UsdkSamsungAgeSignals.request(context, 2, 4, 500);
        System.out.println("samsung age signals (debug scenario 4): engine got " + ShadowUsdkSamsungAgeSignals.next());
    }
}
