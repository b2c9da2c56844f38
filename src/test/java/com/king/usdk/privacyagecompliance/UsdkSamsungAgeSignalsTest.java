/*
 * Checks UsdkSamsungAgeSignals.request, which reports its result through callbacks on a worker
 * thread. Every call passes context, 7, a scenario and 99, and ShadowUsdkSamsungAgeSignals.next
 * yields the result as text naming the callback, its arguments and the thread. Scenario -1 asks
 * the installed AgeSignalProvider, depending on the secure settings "gs_location_state" and
 * "gs_asaa_enable" and on the provider's version. Scenarios 0 to 6 give fixed results, and 7 gives
 * error -102.
 */
package com.king.usdk.privacyagecompliance;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.provider.Settings;

import com.sec.android.app.samsungapps.provider.AgeSignalProvider;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UsdkSamsungAgeSignalsTest {
    /**
     * Every expected result ends with this suffix, so each test also checks that the callback ran
     * on the named worker thread.
     */
    private static final String ON_WORKER = " on UsdkSamsungAgeSignals";
    private final Application context = RuntimeEnvironment.getApplication();

    private String request(long scenario) throws InterruptedException {
        // 7 and 99 are echoed as the first two fields of every result. The scenario is not echoed.
        UsdkSamsungAgeSignals.request(context, 7, scenario, 99);
        return ShadowUsdkSamsungAgeSignals.next();
    }

    private void settings(String state, String asaaEnable) {
        // The two secure settings are written before each request because the region check reads
        // them at request time.
        Settings.Secure.putString(context.getContentResolver(), "gs_location_state", state);
        Settings.Secure.putString(context.getContentResolver(), "gs_asaa_enable", asaaEnable);
    }

    @Test
    public void providerAnswerReachesEngine() throws InterruptedException {
        // Version 1.0 counts as new enough, while 0.9 in missingOrOldStoreIsOutdated does not. A
        // birth date decades back gives VERIFIED with a lower bound of 18 and no upper bound.
        AgeSignalProvider.install(context, 1.0f).signIn("1990-04-02", null);
        settings("TX", null);
        // The fields after 7 and 99 are status, lower age, upper age and a date that, in
        // regionDecidesWhetherTheProviderIsAsked, is the second signIn argument.
        assertEquals("success(7, 99, VERIFIED, 18, null, null)" + ON_WORKER, request(-1));
    }

    @Test
    public void debugScenariosGiveTheirResults() throws InterruptedException {
        List<String> results = new ArrayList<>();
        // The loop runs scenarios 0 to 7 inclusive, so the last one is the first value beyond the
        // supported set.
        for (long scenario = 0; scenario <= 7; scenario++) {
            results.add(request(scenario));
        }
        assertEquals(List.of(
                "success(7, 99, VERIFIED, 18, null, null)" + ON_WORKER,
                "success(7, 99, UNKNOWN, null, null, null)" + ON_WORKER,
                "success(7, 99, SUPERVISED, 0, 12, 2025-02-01)" + ON_WORKER,
                "success(7, 99, SUPERVISED, 13, 17, 2025-02-01)" + ON_WORKER,
                "success(7, 99, SUPERVISED_APPROVAL_PENDING, 13, 17, null)" + ON_WORKER,
                "success(7, 99, SUPERVISED_APPROVAL_DENIED, 13, 17, null)" + ON_WORKER,
                "success(7, 99, EMPTY, null, null, null)" + ON_WORKER,
                "error(7, 99, -102, Unsupported debug scenario: 7)" + ON_WORKER), results);
    }

    @Test
    public void regionDecidesWhetherTheProviderIsAsked() throws InterruptedException {
        // A birth date exactly 15 years before today lands in the 13 to 17 band on whatever day
        // the test runs.
        String birthDate = LocalDate.now().minusYears(15).toString();
        AgeSignalProvider.install(context, 1.0f).signIn(birthDate, "2025-01-10");
        String answer = "success(7, 99, SUPERVISED, 13, 17, 2025-01-10)" + ON_WORKER;
        // "TX" asks the provider even with gs_asaa_enable "0". "CA" asks it only when the setting
        // is "1"; with "0" the result is EMPTY without the provider's answer.
        settings("TX", "0");
        assertEquals(answer, request(-1));
        settings("CA", "1");
        assertEquals(answer, request(-1));
        settings("CA", "0");
        assertEquals("success(7, 99, EMPTY, null, null, null)" + ON_WORKER, request(-1));
    }

    @Test
    public void missingOrOldStoreIsOutdated() throws InterruptedException {
        // With no provider installed, the result is the same -100 error as with a provider at
        // version 0.9.
        settings("TX", "1");
        String outdated = "error(7, 99, -100, Galaxy Store version is too old)" + ON_WORKER;
        assertEquals(outdated, request(-1));
        AgeSignalProvider.install(context, 0.9f).signIn("1990-04-02", null);
        assertEquals(outdated, request(-1));
    }

    @Test
    public void providerFailuresAreErrors() throws InterruptedException {
        settings("TX", null);
        AgeSignalProvider provider = AgeSignalProvider.install(context, 1.0f);
        // An installed provider with no sign-in yields -102 carrying result code 3. A birth date
        // outside ISO yyyy-MM-dd form yields -101 with the date parser's message.
        assertEquals("error(7, 99, -102, failed result_code 3: No result_message provided)" + ON_WORKER, request(-1));
        provider.signIn("15/04/2010", null);
        assertEquals("error(7, 99, -101, Text '15/04/2010' could not be parsed at index 0)" + ON_WORKER, request(-1));
    }
}
