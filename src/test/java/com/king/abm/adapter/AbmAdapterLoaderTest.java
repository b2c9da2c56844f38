/*
 * Robolectric tests of AbmAdapterLoader built with the ad-quality adapter class name. Each test
 * creates a loader over a fresh activity and calls init with a handle and flat key/value params.
 * It runs the main looper, then compares the engine callbacks that ShadowAbmAdapterLoader.calls
 * recorded as text. setUp clears that static list first, so results from one test never leak into
 * the next. The tests cover success, a second init once the SDK is up, three setup errors, silence
 * after destroy, and changeUserId ignoring an empty id.
 */
package com.king.abm.adapter;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.ironsource.adqualitysdk.sdk.IronSourceAdQuality;
import com.king.abm.adquality.IronSourceAdQualityAdapter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class AbmAdapterLoaderTest {
    private static final String AD_QUALITY = "com.king.abm.adquality.IronSourceAdQualityAdapter";

    private Activity mActivity;

    @Before
    public void setUp() {
        ShadowAbmAdapterLoader.calls.clear();
        mActivity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    /**
     * params alternate key and value, so an odd count is a setup error, as handle 4 below shows.
     */
    private AbmAdapterLoader initLoader(long handle, String... params) {
        AbmAdapterLoader loader = new AbmAdapterLoader(AD_QUALITY, mActivity);
        loader.init(handle, params);
        return loader;
    }

    @Test
    public void initWithAppKeyReportsSuccessToEngine() {
        AbmAdapterLoader loader = initLoader(7L, "ironsource_app_key", "key-1", "soomla_test_mode", "true");
        // The success callback is posted to the main looper, and idle runs it so it is in calls
        // before the assertions.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(Collections.singletonList("onSDKInitializedJNI(7, true, )"), ShadowAbmAdapterLoader.calls);
        assertEquals(IronSourceAdQuality.getSDKVersion(), loader.getVersion());
    }

    @Test
    public void secondLoaderSucceedsAsSdkIsAlreadyInitialized() {
        initLoader(1L, "ironsource_app_key", "key-1");
        shadowOf(Looper.getMainLooper()).idle();
        initLoader(2L, "ironsource_app_key", "key-2");
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(Arrays.asList("onSDKInitializedJNI(1, true, )", "onSDKInitializedJNI(2, true, )"),
                ShadowAbmAdapterLoader.calls);
    }

    @Test
    public void badSetupReportsReasonToEngine() {
        // No looper run follows these inits, so the three failures must be recorded during init
        // itself.
        initLoader(3L, "ironsource_app_key", "", "soomla_test_mode", "true");
        initLoader(4L, "ironsource_app_key", "key-1", "soomla_test_mode");
        new AbmAdapterLoader("com.king.abm.adquality.NoSuchAdapter", mActivity)
                .init(5L, new String[]{"ironsource_app_key", "key-1"});

        assertEquals(Arrays.asList(
                "onSDKInitializedJNI(3, false, init: appKey is null or empty)",
                "onSDKInitializedJNI(4, false, customParams length is not even)",
                "onSDKInitializedJNI(5, false, Adapter not available)"), ShadowAbmAdapterLoader.calls);
    }

    @Test
    public void noCallbackReachesEngineAfterDestroy() {
        AbmAdapterLoader loader = initLoader(8L, "ironsource_app_key", "key-1");
        // destroy comes before the looper runs, so the queued success callback for handle 8 never
        // reaches the engine and calls stays empty.
        loader.destroy();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(Collections.emptyList(), ShadowAbmAdapterLoader.calls);
    }

    @Test
    public void changeUserIdReachesSdkUnlessEmpty() {
        IronSourceAdQualityAdapter.changeUserId("u1");
        IronSourceAdQualityAdapter.changeUserId("");

        assertEquals("u1", IronSourceAdQuality.getInstance().getUserId());
    }
}
