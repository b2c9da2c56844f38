/*
 * The preferences of one user profile of the CMP (V2) SDK: like the default user's file
 * (".OT_CMP_DEFAULT_USER") with the profile ID in place of DEFAULT_USER.
 */
package com.lansano.otpublishers.headless.Internal.Preferences;

import android.content.Context;
import android.content.SharedPreferences;

public class CmpProfileSharedPreferences extends ProfileSharedPreferences {
    public CmpProfileSharedPreferences(Context context, SharedPreferences defaultPrefs, String profileId) {
        super(context, defaultPrefs, profileId, ".OT_CMP_");
    }
}
