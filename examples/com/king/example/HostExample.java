package com.king.example;

import android.content.Context;

import androidx.work.Configuration;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.impl.utils.SynchronousExecutor;
import androidx.work.testing.WorkManagerTestInitHelper;

import com.king.abm.internal.AbmMixedChapterContent;
import com.lansano.otpublishers.headless.Internal.Preferences.SharedPreferencesProvider;
import com.lansano.otpublishers.headless.Public.OTPublishersHeadlessSDK;
import com.lansano.otpublishers.headless.cmp.globaloptout.DsarApiServer;
import com.lansano.otpublishers.headless.cmp.globaloptout.GlobalOptOutDsarManager;
import com.lansano.otpublishers.headless.cmp.globaloptout.GlobalOptOutDsarManager.DsarHelper;
import com.lansano.otpublishers.headless.cmp.globaloptout.OTCMPDSARWorker;
import com.lansano.otpublishers.headless.cmp.globaloptout.data.GlobalOptOutData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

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
    public void globalOptOutDsar() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        WorkManagerTestInitHelper.initializeTestWorkManager(context,
                new Configuration.Builder().setExecutor(new SynchronousExecutor()).build());
        try (DsarApiServer server = new DsarApiServer("example-jwt")) {
            // The SDK's global opt-out configuration, its DSAR API pointed at the stand-in on loopback
            new SharedPreferencesProvider(context, ".OT_CMP_DEFAULT_USER").getSharedPreferences().edit()
                    .putString(GlobalOptOutData.STORAGE_KEY, "{\"jwtToken\":\"example-jwt\",\"orgId\":\"org-1\","
                            + "\"domainUrl\":\"" + server.url() + "\",\"language\":\"en\",\"countryCode\":\"US\","
                            + "\"purposes\":[{\"id\":\"C0002\"},{\"id\":\"C0004\"}]}").commit();
            OTPublishersHeadlessSDK sdk = new OTPublishersHeadlessSDK(context);
            DsarHelper.startSession(context);
            // What the opt-out dialog's onSubmit does with the typed email
            GlobalOptOutDsarManager.submitGlobalOptOutRequest(new GlobalOptOutDsarManager(context, sdk),
                    "user@example.com", Arrays.asList("C0002", "C0004"), GlobalOptOutData.load(context),
                    true, "{\"C0002\":1,\"C0004\":1}");
            WorkManager workManager = WorkManager.getInstance(context);
            for (WorkInfo work : workManager.getWorkInfosByTag(OTCMPDSARWorker.class.getName()).get()) {
                WorkManagerTestInitHelper.getTestDriver(context).setAllConstraintsMet(work.getId());
                WorkInfo done = workManager.getWorkInfoById(work.getId()).get();
                System.out.println("DSAR work " + done.getState() + ": "
                        + done.getOutputData().getString(OTCMPDSARWorker.API_MESSAGE_KEY));
            }
            System.out.println("DSAR server recorded: " + server.optOuts);
            System.out.println("saved OT_GlobalOptOut " + DsarHelper.INSTANCE.getSavedDsarApiResponse(context)
                    + ", consent C0002=" + sdk.getConsentStatusForGroupId("C0002") + ", consented in session: "
                    + DsarHelper.INSTANCE.containsConsentedPurpose(Arrays.asList("C0002", "C0004")));
            DsarHelper.resetSession();
        }
    }
}
