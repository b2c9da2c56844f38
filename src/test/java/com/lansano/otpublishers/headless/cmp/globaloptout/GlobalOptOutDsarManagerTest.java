/*
 * Tests GlobalOptOutDsarManager and its DsarHelper singleton against DsarApiServer and a
 * WorkManager test instance whose work runs synchronously. A submit stores a pending request under
 * "OT_CMP_DSAR_REQUEST_<id>" and enqueues an OTCMPDSARWorker that needs a network connection.
 * runOnlyWork then marks its constraints met so it runs at once. The session state held in static
 * fields is reset around every test: pending requests, the once-per-session UI claim and the
 * interaction type. Further tests cover the multi-profile UI flag, the flag at session start, and
 * reading fields from API answers.
 */
package com.lansano.otpublishers.headless.cmp.globaloptout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.work.Configuration;
import androidx.work.NetworkType;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.utils.SynchronousExecutor;
import androidx.work.testing.WorkManagerTestInitHelper;

import com.lansano.otpublishers.headless.Internal.Preferences.CmpProfileSharedPreferences;
import com.lansano.otpublishers.headless.Internal.Preferences.SharedPreferencesProvider;
import com.lansano.otpublishers.headless.Public.OTPublishersHeadlessSDK;
import com.lansano.otpublishers.headless.cmp.globaloptout.GlobalOptOutDsarManager.DsarHelper;
import com.lansano.otpublishers.headless.cmp.globaloptout.data.GlobalOptOutData;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import okhttp3.MediaType;
import okhttp3.ResponseBody;
import retrofit2.Response;

@RunWith(RobolectricTestRunner.class)
public class GlobalOptOutDsarManagerTest {
    private static final String KEY_PREFIX = "OT_CMP_DSAR_REQUEST_";
    private static final String SHOW_UI_KEY = "OT_CMP_SHOULD_SHOW_GLOBAL_OPT_OUT_UI";

    private final Context context = RuntimeEnvironment.getApplication();
    private final DsarHelper helper = DsarHelper.INSTANCE;
    private SharedPreferences prefs;
    private OTPublishersHeadlessSDK sdk;
    private DsarApiServer server;

    @Before
    public void setUp() throws Exception {
        // SynchronousExecutor runs enqueued work on the calling thread, so the outcome is settled
        // by the time runOnlyWork reads it.
        WorkManagerTestInitHelper.initializeTestWorkManager(context,
                new Configuration.Builder().setExecutor(new SynchronousExecutor()).build());
        // The session is reset both before and after each test because it lives in static fields
        // such as GlobalOptOutDsarManager.pendingRequests, which would otherwise carry over.
        DsarHelper.resetSession();
        // The same default-user preference store that the SDK reads. All request keys and flags
        // checked here live in it.
        prefs = new SharedPreferencesProvider(context, ".OT_CMP_DEFAULT_USER").getSharedPreferences();
        sdk = new OTPublishersHeadlessSDK(context);
        // The server is built with "jwt-1". storeConfig("expired-jwt") in
        // serverErrorDropsThePendingRequestWithoutConsentingItsPurposes makes it answer "Invalid
        // or expired token".
        server = new DsarApiServer("jwt-1");
        storeConfig("jwt-1");
    }

    @After
    public void tearDown() {
        server.close();
        DsarHelper.resetSession();
    }

    private void storeConfig(String token) {
        // The config JSON points domainUrl at the local server and lists C2 and C4 as linked
        // purposes. It must be stored before submit, which loads it.
        prefs.edit().putString(GlobalOptOutData.STORAGE_KEY, "{\"jwtToken\":\"" + token + "\",\"orgId\":\"org-7\","
                + "\"domainUrl\":\"" + server.url() + "\",\"language\":\"en\",\"countryCode\":\"US\","
                + "\"regionCode\":\"CA\",\"purposes\":[{\"id\":\"C2\"},{\"id\":\"C4\"}]}").commit();
    }

    private void submit(String email, List<String> purposeIds, boolean saveConsent, String consent) {
        // GlobalOptOutData.load reads back the stored config at call time, so calling storeConfig
        // again changes what the next submit sends.
        GlobalOptOutDsarManager.submitGlobalOptOutRequest(new GlobalOptOutDsarManager(context, sdk), email,
                purposeIds, GlobalOptOutData.load(context), saveConsent, consent);
    }

    private List<String> storedRequestKeys() {
        List<String> keys = new ArrayList<>();
        // Only keys with the request prefix are counted; other entries in the store are ignored.
        for (String key : prefs.getAll().keySet()) if (key.startsWith(KEY_PREFIX)) keys.add(key);
        return keys;
    }

    private WorkInfo runOnlyWork() throws Exception {
        List<WorkInfo> infos = WorkManager.getInstance(context)
                .getWorkInfosByTag(OTCMPDSARWorker.class.getName()).get();
        // Exactly one work item must exist under the worker's tag; a second would mean the request
        // was enqueued twice.
        assertEquals(1, infos.size());
        UUID id = infos.get(0).getId();
        // Under the test driver, constrained work waits until its constraints are marked met.
        // Together with the synchronous executor, it finishes before the status is read below.
        WorkManagerTestInitHelper.getTestDriver(context).setAllConstraintsMet(id);
        return WorkManager.getInstance(context).getWorkInfoById(id).get();
    }

    // Job 18: the dialog's submit stores the request, enqueues its work, and the work delivers it.
    @Test
    public void submitStoresRequestAndItsWorkDeliversTheOptOut() throws Exception {
        DsarHelper.startSession(context);
        // Passing true with a consent string saves it at once, so C2 reads 1 before any work runs.
        submit("ann@example.com", Arrays.asList("C2", "C4"), true, "{\"C2\":1,\"C4\":1}");
        assertEquals(1, sdk.getConsentStatusForGroupId("C2"));

        List<String> keys = storedRequestKeys();
        assertEquals(1, keys.size());
        String requestId = keys.get(0).substring(KEY_PREFIX.length());
        WorkInfo queued = WorkManager.getInstance(context)
                .getWorkInfosByTag(OTCMPDSARWorker.class.getName()).get().get(0);
        assertEquals(WorkInfo.State.ENQUEUED, queued.getState());
        assertEquals(NetworkType.CONNECTED, queued.getConstraints().getRequiredNetworkType());
        // The work's input comes from WorkManager's database. It holds only the request id, so the
        // rest of the request must come from preferences.
        androidx.work.Data input = WorkManagerImpl.getInstance(context).getWorkDatabase().workSpecDao()
                .getWorkSpec(queued.getId().toString()).input;
        assertEquals(1, input.getKeyValueMap().size());
        assertEquals(requestId, input.getString("ot_cmp_dsar_request_id"));
        // Until the work runs, the request counts as pending, and one matching purpose id is
        // enough.
        assertTrue(helper.hasPendingPurposeMatch(Arrays.asList("C4")));
        assertTrue(server.optOuts.isEmpty());

        // After a successful answer, the server has the email and both purposes and the raw answer
        // is saved. C2's status becomes 0, C4 counts as consented, nothing stays pending and the
        // stored request is removed.
        WorkInfo done = runOnlyWork();
        assertEquals(WorkInfo.State.SUCCEEDED, done.getState());
        assertEquals("ann@example.com", server.optOuts.get(0).getString("email"));
        assertEquals("[\"C2\",\"C4\"]", server.optOuts.get(0).getJSONArray("purposeIds").toString());
        assertEquals("{\"email\":\"ann@example.com\",\"purposeIds\":[\"C2\",\"C4\"]}",
                helper.getSavedDsarApiResponse(context));
        assertEquals(0, sdk.getConsentStatusForGroupId("C2"));
        assertTrue(helper.containsConsentedPurpose(Arrays.asList("C4")));
        assertFalse(helper.hasPendingPurposeMatch(Arrays.asList("C2", "C4")));
        assertTrue(storedRequestKeys().isEmpty());
    }

    @Test
    public void serverErrorDropsThePendingRequestWithoutConsentingItsPurposes() throws Exception {
        // A token the server does not accept makes the work end as FAILED, with the server's
        // message in its output data.
        storeConfig("expired-jwt");
        DsarHelper.startSession(context);
        submit("bob@example.com", Arrays.asList("C2"), false, null);

        WorkInfo done = runOnlyWork();
        assertEquals(WorkInfo.State.FAILED, done.getState());
        assertEquals("Invalid or expired token", done.getOutputData().getString("ot_cmp_dsar_api_message"));
        assertTrue(server.optOuts.isEmpty());
        // The failed request is no longer pending, its purpose is not recorded as consented, and
        // no answer is saved.
        assertFalse(helper.hasPendingPurposeMatch(Arrays.asList("C2")));
        assertFalse(helper.containsConsentedPurpose(Arrays.asList("C2")));
        assertNull(helper.getSavedDsarApiResponse(context));
        assertTrue(storedRequestKeys().isEmpty());
    }

    // Job 19: the session rules over pending requests, the UI claim and the interaction type.
    @Test
    public void sessionTracksPendingRequestsAndClaimsUiOncePerSession() {
        // Before any startSession, a submit leaves no pending entry and claimUiShown answers
        // false.
        submit("out@example.com", Arrays.asList("C2"), false, null);
        assertTrue(GlobalOptOutDsarManager.pendingRequests.isEmpty());
        assertFalse(helper.claimUiShown());

        DsarHelper.startSession(context);
        submit("ann@example.com", Arrays.asList("C2"), false, null);
        String requestId = GlobalOptOutDsarManager.pendingRequests.keySet().iterator().next();
        // A second startSession keeps the request from the first as pending. A list with one
        // unknown id and one pending id still matches.
        DsarHelper.startSession(context);
        assertTrue(helper.hasPendingPurposeMatch(Arrays.asList("C9", "C2")));
        // The claim succeeds once per session and then answers false.
        assertTrue(helper.claimUiShown());
        assertFalse(helper.claimUiShown());

        // This update with "BANNER_REJECT_ALL" makes the claim available again. A later update
        // changes the current interaction type but not the one stored with the earlier request.
        helper.updatePendingRequests(context, new ArrayList<>(Arrays.asList("C2")), "BANNER_REJECT_ALL");
        assertTrue(helper.claimUiShown());
        helper.updatePendingRequests(context, new ArrayList<>(Arrays.asList("C2")), "PC_SAVE");
        assertEquals("PC_SAVE", helper.getInteractionType());
        assertEquals("BANNER_REJECT_ALL", helper.loadDsarRequest(context, requestId).getInteractionType());
    }

    @Test
    public void shouldShowUiReadsTheActiveProfileStoreInMultiProfileMode() {
        // In multi-profile mode the flag is read from the active profile's store, "p2", where it
        // is true. With the mode off, the default store's false applies.
        prefs.edit().putBoolean(SHOW_UI_KEY, false).putBoolean("OT_ENABLE_MULTI_PROFILE", true)
                .putString("OT_ACTIVE_PROFILE_ID", "p2").commit();
        new CmpProfileSharedPreferences(context, prefs, "p2").edit().putBoolean(SHOW_UI_KEY, true).commit();
        assertTrue(helper.shouldShowGlobalOptOutUi(context));

        prefs.edit().putBoolean("OT_ENABLE_MULTI_PROFILE", false).commit();
        assertFalse(helper.shouldShowGlobalOptOutUi(context));
    }

    @Test
    public void startSessionTurnsTheUiFlagBackOnOnlyWhileALinkedCategoryIsOn() {
        // With both linked categories at 0, startSession leaves the UI flag off. With C4 at 1, it
        // turns the flag back on.
        sdk.saveConsent("{\"C2\":0,\"C4\":0}");
        DsarHelper.startSession(context);
        assertFalse(helper.shouldShowGlobalOptOutUi(context));

        DsarHelper.resetSession();
        sdk.saveConsent("{\"C2\":0,\"C4\":1}");
        DsarHelper.startSession(context);
        assertTrue(helper.shouldShowGlobalOptOutUi(context));
    }

    // Job 20: the answer's fields, error body first; missing or blank fields give null.
    @Test
    public void extractMethodsReadTheErrorBodyAndGiveNullForMissingOrBlankFields() {
        MediaType json = MediaType.get("application/json");
        // A 409 error answer whose top-level message is only a space falls back to the nested
        // globalOptOutData message.
        Response<String> error = Response.error(409, ResponseBody.create(json,
                "{\"message\":\" \",\"globalOptOutData\":{\"message\":\"Already opted out\"}}"));
        assertEquals("Already opted out", helper.extractApiMessage(error));

        // An empty consent string and an empty storageKeys object both count as missing, and a
        // null response gives null too.
        Response<String> blank = Response.success("{\"otConsentString\":\"\",\"storageKeys\":{}}");
        assertNull(helper.extractOtConsentString(blank));
        assertNull(helper.extractGlobalOptOutData(blank));
        assertNull(helper.extractApiMessage(blank));
        assertNull(helper.extractApiMessage(null));

        helper.saveDsarApiResponse(context, "{\"email\":\"ann@example.com\"}");
        // Saving null leaves the earlier saved answer in place instead of clearing it.
        helper.saveDsarApiResponse(context, null);
        assertEquals("{\"email\":\"ann@example.com\"}", helper.getSavedDsarApiResponse(context));
    }
}
