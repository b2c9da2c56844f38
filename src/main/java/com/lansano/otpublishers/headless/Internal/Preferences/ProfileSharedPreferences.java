/*
 * The preferences of one user profile in multi-profile mode. Each profile has its own file, named like the
 * default user's ("OTT_DEFAULT_USER") with the profile ID in place of DEFAULT_USER; with no profile ID the
 * given default store is used. Every read and write goes to that store.
 */
package com.lansano.otpublishers.headless.Internal.Preferences;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Map;
import java.util.Set;

public class ProfileSharedPreferences implements SharedPreferences {
    private final SharedPreferences store;

    public ProfileSharedPreferences(Context context, SharedPreferences defaultPrefs, String profileId) {
        this(context, defaultPrefs, profileId, "OTT_");
    }

    ProfileSharedPreferences(Context context, SharedPreferences defaultPrefs, String profileId, String filePrefix) {
        store = profileId == null || profileId.isEmpty() ? defaultPrefs
                : new SharedPreferencesProvider(context, filePrefix + profileId).getSharedPreferences();
    }

    @Override public Map<String, ?> getAll() { return store.getAll(); }
    @Override public String getString(String key, String defValue) { return store.getString(key, defValue); }
    @Override public Set<String> getStringSet(String key, Set<String> defValues) { return store.getStringSet(key, defValues); }
    @Override public int getInt(String key, int defValue) { return store.getInt(key, defValue); }
    @Override public long getLong(String key, long defValue) { return store.getLong(key, defValue); }
    @Override public float getFloat(String key, float defValue) { return store.getFloat(key, defValue); }
    @Override public boolean getBoolean(String key, boolean defValue) { return store.getBoolean(key, defValue); }
    @Override public boolean contains(String key) { return store.contains(key); }
    @Override public Editor edit() { return store.edit(); }

    @Override
    public void registerOnSharedPreferenceChangeListener(OnSharedPreferenceChangeListener listener) {
        store.registerOnSharedPreferenceChangeListener(listener);
    }

    @Override
    public void unregisterOnSharedPreferenceChangeListener(OnSharedPreferenceChangeListener listener) {
        store.unregisterOnSharedPreferenceChangeListener(listener);
    }
}
