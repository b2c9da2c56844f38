/*
 * Reads typed values from the SDK's preference stores.
 */
package com.lansano.otpublishers.headless.Internal.Helper;

import android.content.SharedPreferences;

public final class PreferenceHelper {
    // The stored value of key, or defaultValue when it is absent.
    public static boolean readBoolean(boolean defaultValue, SharedPreferences prefs, String key) {
        return prefs.getBoolean(key, defaultValue);
    }
}
