/*
 * The game engine's side (stand-in) of AppsFlyerModule's native callbacks, as a Robolectric shadow: records and
 * prints each call. Conversion data is recorded as the map the engine would build, keys[i] paired with values[i].
 */
package com.king.usdk.appsflyer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(AppsFlyerModule.class)
public class ShadowAppsFlyerModule {
    public static final List<String> calls = Collections.synchronizedList(new ArrayList<>());

    @Implementation
    protected static void nativeOnConversionDataSuccess(long nativePointer, String[] keys, String[] values) {
        Map<String, String> data = new TreeMap<>();
        for (int i = 0; i < keys.length; i++) {
            data.put(keys[i], values[i]);
        }
        record("success " + nativePointer + " " + data + (keys.length == values.length ? "" : " (misaligned)"));
    }

    @Implementation
    protected static void nativeOnConversionDataFail(long nativePointer, String reason) {
        record("fail " + nativePointer + " " + reason);
    }

    private static void record(String call) {
        System.out.println("engine <- AppsFlyerModule " + call);
        calls.add(call);
    }
}
