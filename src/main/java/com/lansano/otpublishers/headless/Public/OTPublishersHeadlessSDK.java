/*
 * The SDK's public entry point, with the consent calls that the global opt-out code makes. The saved
 * consent is the OT consent string: a JSON object mapping each purpose (group) ID to its status, 1 on and
 * 0 off, kept in the default user's store under OT_CMP_OT_CONSENT_STR (where a DSAR answer's string is
 * saved too). A purpose that it does not hold has status -1.
 */
package com.lansano.otpublishers.headless.Public;

import android.content.Context;
import android.content.SharedPreferences;

import com.lansano.otpublishers.headless.Internal.Log.OTLogger;
import com.lansano.otpublishers.headless.Internal.Preferences.SharedPreferencesProvider;

import org.json.JSONException;
import org.json.JSONObject;

public class OTPublishersHeadlessSDK {
    private static final String TAG = "OTPublishersHeadlessSDK";
    private static final String CONSENT_STRING_KEY = "OT_CMP_OT_CONSENT_STR";

    private final SharedPreferences preferences;

    public OTPublishersHeadlessSDK(Context context) {
        preferences = new SharedPreferencesProvider(context, ".OT_CMP_DEFAULT_USER").getSharedPreferences();
    }

    public void saveConsent(String otConsentString) {
        preferences.edit().putString(CONSENT_STRING_KEY, otConsentString).apply();
    }

    public int getConsentStatusForGroupId(String groupId) {
        String consent = preferences.getString(CONSENT_STRING_KEY, null);
        if (consent == null) return -1;
        try {
            return new JSONObject(consent).optInt(groupId, -1);
        } catch (JSONException e) {
            OTLogger.logError(TAG, "Unreadable consent string: " + e.getMessage());
            return -1;
        }
    }

    public int getPurposeConsentLocal(String purposeId) {
        return getConsentStatusForGroupId(purposeId);
    }
}
