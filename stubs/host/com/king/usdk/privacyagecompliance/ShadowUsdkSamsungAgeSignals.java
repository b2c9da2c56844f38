/*
 * The game engine's side (stand-in) of UsdkSamsungAgeSignals' native callbacks, as a Robolectric shadow: records
 * and prints each call with the name of the thread it came on; next() waits for the next one.
 */
package com.king.usdk.privacyagecompliance;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(UsdkSamsungAgeSignals.class)
public class ShadowUsdkSamsungAgeSignals {
    private static final BlockingQueue<String> calls = new LinkedBlockingQueue<>();

    @Implementation
    protected static void nativeOnAgeDataSuccess(long requestId, long callbackHandle, String userStatus,
            String ageLower, String ageUpper, String approvalDate) {
        record("success(" + requestId + ", " + callbackHandle + ", " + userStatus + ", " + ageLower + ", "
                + ageUpper + ", " + approvalDate + ")");
    }

    @Implementation
    protected static void nativeOnAgeDataError(long requestId, long callbackHandle, long errorCode, String errorMessage) {
        record("error(" + requestId + ", " + callbackHandle + ", " + errorCode + ", " + errorMessage + ")");
    }

    private static void record(String call) {
        call += " on " + Thread.currentThread().getName();
        System.out.println("engine <- UsdkSamsungAgeSignals " + call);
        calls.add(call);
    }

    /** The next call received, waiting up to 5 s for it (null if none came). */
    public static String next() throws InterruptedException {
        return calls.poll(5, TimeUnit.SECONDS);
    }
}
