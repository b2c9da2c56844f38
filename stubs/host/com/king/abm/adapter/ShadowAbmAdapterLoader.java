/*
 * The game engine's side of AbmAdapterLoader (a plain stand-in, as a Robolectric shadow registered in
 * robolectric.properties): onSDKInitializedJNI prints and records each call.
 */
package com.king.abm.adapter;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.List;

@Implements(AbmAdapterLoader.class)
public class ShadowAbmAdapterLoader {
    /** Each call as "onSDKInitializedJNI(handle, success, reason)". */
    public static final List<String> calls = new ArrayList<>();

    @Implementation
    protected static void onSDKInitializedJNI(long adapterAddress, boolean success, String reason) {
        String call = "onSDKInitializedJNI(" + adapterAddress + ", " + success + ", " + reason + ")";
        System.out.println("engine: " + call);
        calls.add(call);
    }
}
