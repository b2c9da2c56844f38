/*
 * Checks how AppsFlyerModule reports a launch to the engine. Each test builds a module on a
 * Robolectric activity, sets a customer user id, calls start, and then compares
 * ShadowAppsFlyerModule.calls and the log output. The expected entries take the form "success <id>
 * <map>" or "fail <id> <message>", where the id is the constructor's third argument. setUp empties
 * that static list before each test, so the exact-list assertions see only the current test's
 * entries.
 */
package com.king.usdk.appsflyer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.preference.PreferenceManager;

import com.appsflyer.AppsFlyerLib;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class AppsFlyerModuleTest {
    private Activity activity;

    @Before
    public void setUp() {
        // calls is static and shared by every test, so without clearing it here, entries from an
        // earlier test would make the exact-list assertions fail.
        ShadowAppsFlyerModule.calls.clear();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    private AppsFlyerModule start(String devKey) {
        // The assertions show where these values go: 42 is the id in every expected entry,
        // "install-1" becomes install_id and "ru-1" becomes installRuId. The sixth argument is
        // true here and false in conversionDataKeepsOnlyPlainValues, whose expected map has no
        // installRuId.
        AppsFlyerModule module = new AppsFlyerModule(activity, 1L, 42L, "install-1", "ru-1", true, devKey);
        module.setCustomerUserId("player-7");
        module.start();
        return module;
    }

    @Test
    public void launchHandsConversionDataToEngine() {
        start("dev-key");
        // The expected map lists its keys in alphabetical order, merging the library's af_status
        // with the ids passed to the constructor and setCustomerUserId.
        assertEquals(List.of("success 42 {af_status=Organic, customer_user_id=player-7, installRuId=ru-1, install_id=install-1}"),
                ShadowAppsFlyerModule.calls);
        assertTrue(ShadowLog.getLogsForTag("usdk").get(0).msg.startsWith("Launch sent successfully"));
    }

    @Test
    public void conversionDataKeepsOnlyPlainValues() {
        AppsFlyerModule module = new AppsFlyerModule(activity, 1L, 42L, "install-1", "ru-1", false, "dev-key");
        Map<String, Object> data = new HashMap<>();
        data.put("clicks", 3);
        data.put("retargeting", true);
        data.put("grade", 'A');
        data.put("nested", Map.of("a", "b"));
        data.put("list", List.of("c"));
        data.put("none", null);
        // Extra conversion fields go into the library's singleton before start. The expected map
        // keeps the Integer, Boolean and Character values as text (3, true, A) and leaves out the
        // nested map, the list and the null entry.
        AppsFlyerLib.getInstance().setAdditionalData(data);
        module.setCustomerUserId("player-7");
        module.start();
        assertEquals(List.of("success 42 {af_status=Organic, clicks=3, customer_user_id=player-7, grade=A, "
                + "install_id=install-1, retargeting=true}"), ShadowAppsFlyerModule.calls);
    }

    @Test
    public void failureReachesEngine() {
        // An empty dev key gives a single "fail" entry that carries the reason, and no success
        // entry.
        start("");
        assertEquals(List.of("fail 42 launch not sent: dev key is empty"), ShadowAppsFlyerModule.calls);
    }

    @Test
    public void nothingReachesEngineAfterDisconnect() {
        // Both a non-empty and an empty dev key are tried, so neither the success path nor the
        // failure path may report or log once disconnectFromNativeSide has run.
        for (String devKey : new String[] {"dev-key", ""}) {
            AppsFlyerModule module = new AppsFlyerModule(activity, 1L, 42L, "install-1", "ru-1", true, devKey);
            module.disconnectFromNativeSide();
            module.start();
        }
        assertEquals(List.of(), ShadowAppsFlyerModule.calls);
        assertEquals(List.of(), ShadowLog.getLogsForTag("usdk"));
    }

    @Test
    public void optOutOfSaleFiltersSharingForAllPartners() {
        // "IABUSPrivacy_String" holds the IAB US Privacy string, whose third character is the
        // opt-out-of-sale flag: N for the first launch and Y for the second.
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putString("IABUSPrivacy_String", "1YNN").commit();
        start("dev-key");
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putString("IABUSPrivacy_String", "1YYN").commit();
        start("dev-key");
        // The two starts give the first two log lines under this tag, in order: no opt-out leaves
        // sharingFilter empty, and an opt-out filters sharing for all partners.
        List<ShadowLog.LogItem> launches = ShadowLog.getLogsForTag("AppsFlyerLib");
        assertTrue(launches.get(0).msg.contains("sharingFilter=[] "));
        assertTrue(launches.get(1).msg.contains("sharingFilter=[all] "));
    }
}
