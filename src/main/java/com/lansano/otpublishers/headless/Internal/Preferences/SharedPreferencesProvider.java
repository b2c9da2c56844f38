/*
 * Opens one of the SDK's preference files. A name starting with "." is relative to the SDK's preference
 * package, so ".OT_CMP_DEFAULT_USER" is the file "com.lansano.otpublishers.headless.preference.OT_CMP_DEFAULT_USER";
 * any other name is the file name itself.
 */
package com.lansano.otpublishers.headless.Internal.Preferences;

import android.content.Context;
import android.content.SharedPreferences;

public class SharedPreferencesProvider {
    static final String PREFERENCE_PACKAGE = "com.lansano.otpublishers.headless.preference";

    private final SharedPreferences sharedPreferences;

    public SharedPreferencesProvider(Context context, String name) {
        this(context, name, Context.MODE_PRIVATE);
    }

    public SharedPreferencesProvider(Context context, String name, int mode) {
        sharedPreferences = context.getSharedPreferences(
                name.startsWith(".") ? PREFERENCE_PACKAGE + name : name, mode);
    }

    public SharedPreferences getSharedPreferences() {
        return sharedPreferences;
    }
}
