/*
 * Holds the storage key names accepted by isKnownKey and answers membership queries against them.
 * A lookup uses knownKeys unless h.a_4 is true, in which case it consults j.a instead. The static
 * block builds a second set that pairs key names with type suffixes such as .int, .string, .bool
 * and .long.
 */
package com.lansano.otpublishers.headless.Internal.Constants;

import com.lansano.otpublishers.headless.cmp.h;
import com.lansano.otpublishers.headless.cmp.j;

import java.util.Arrays;
import java.util.HashSet;

public final class StorageKeys {
    public static boolean isKnownKey(String key) {
        // Membership is an exact, case-sensitive HashSet.contains; a null key gives false from
        // knownKeys because no null entry is added. When h.a_4 is true, only j.a decides the
        // result and knownKeys is ignored.
        return h.a_4 ? j.a.contains(key) : knownKeys.contains(key);
    }

    /**
     * A raw, public, mutable HashSet built from a fixed list, so changes made to it elsewhere
     * alter what isKnownKey accepts whenever h.a_4 is false.
     */
    public static final HashSet knownKeys = new HashSet(Arrays.asList(
            "OneTrustBannerShownToUser",
            "OT_IAB_DEFAULT_AVL",
            "FIRST_TIME_CONSENT_LOG",
            "OTT_USER_CONSENT_LOCATION",
            "OT_CONSENTED_LOCATION",
            "OTT_CONSENT_STATUS",
            "OTT_USER_CONSENT_STATUS",
            "OTT_DEFAULT_USER",
            "OTT_LAST_GIVEN_CONSENT",
            "OTT_LAST_RE_CONSENT_DATE",

            "OTT_PROFILE_SYNC_PROFILE_STRING",
            "OTT_PROFILE_SYNC_PROFILE_AUTH",
            "OTT_PROFILE_TENANT_ID",
            "OTT_PROFILE_SYNC_GROUP_ID",

            "OTT_PROFILE_CONSENT_RECEIPT",
            "OTT_PROFILE_ALL_PURPOSES_UPDATED_AFTER_SYNC",
            "OT_ProfileSyncETag",
            "OTT_DATA_SUBJECT_IDENTIFIER",
            "OTT_CREATE_CONSENT_PROFILE_STRING",
            "OT_IAB_ACTIVE_VENDORLIST",

            "OT_IAB_TCStr_Created",
            "OT_IAB_TCStr_LastUpdated",
            "OT_IAB_TC_STR_CREATED_IN_MILLISECONDS",
            "OT_IAB_TC_STR_LAST_UPDATED_IN_MILLISECONDS",
            "INTERACTION_TYPE",
            "OT_GOOGLE_ACTIVE_VENDOR_LIST",
            "OT_GENERAL_VENDORS",
            "OTT_IAB_CONSENTABLE_PURPOSES",
            "OT_INTERNAL_SDK_STATUS_MAP",
            "OTT_DATA_SUBJECT_IDENTIFIER_TYPE",
            "OTT_IDENTIFIER_TYPE",
            "OT_HAS_GROUP_CONFIG_CHANGED",
            "OT_PROFILE_SYNC_IAB_CONSENT_EXPIRED",
            "OT_SDK_API_FETCH_TIMESTAMP",
            "OT_GPP_DATA_BACKUP",
            "OT_SAVED_TC_STRING_TYPE_DEFAULT",
            "OT_ALL_CONSENTED_GROUPS",
            "IS_IAB2_V2_TEMPLATE",
            "IS_IAB2_V0_TEMPLATE",
            "OT_DATA_DOWNLOADED_GEO_LOCATION",
            "OT_CL_DEFAULT_TRANSACTION_VALUES",
            "OT_CL_DEFAULT_PAYLOAD",
            "OT_GPP_IS_ENABLED",
            "OT_CMP_DSAR_API_RESPONSE",
            "OT_CMP_SHOULD_SHOW_GLOBAL_OPT_OUT_UI"
    ));

    // Typed key set; built but never kept.
    static {
        // Each entry is a key from knownKeys plus a type suffix; for example
        // "OTT_USER_CONSENT_STATUS.int" pairs that key with int. Only some keys appear here: the
        // profile sync keys and OTT_DEFAULT_USER have no typed entry.
        new HashSet(Arrays.asList(
                "OneTrustBannerShownToUser.int",
                "OT_IAB_DEFAULT_AVL.string",
                "FIRST_TIME_CONSENT_LOG.bool",
                "OTT_USER_CONSENT_LOCATION.string",
                "OT_CONSENTED_LOCATION.string",
                "OTT_CONSENT_STATUS.string",
                "OTT_USER_CONSENT_STATUS.int",
                "OTT_LAST_GIVEN_CONSENT.string",
                "OTT_LAST_RE_CONSENT_DATE.string",

                "OT_IAB_ACTIVE_VENDORLIST.string",

                "OT_IAB_TCStr_Created.string",
                "OT_IAB_TCStr_LastUpdated.string",
                "OT_IAB_TC_STR_CREATED_IN_MILLISECONDS.long",
                "OT_IAB_TC_STR_LAST_UPDATED_IN_MILLISECONDS.long",
                "INTERACTION_TYPE.string",
                "OT_GOOGLE_ACTIVE_VENDOR_LIST.string",
                "OT_GENERAL_VENDORS.string",
                "OTT_IAB_CONSENTABLE_PURPOSES.string",
                "OT_INTERNAL_SDK_STATUS_MAP.string",
                "OT_ALL_CONSENTED_GROUPS.string",
                "OT_GPP_DATA_BACKUP.string",
                "OT_SAVED_TC_STRING_TYPE_DEFAULT.bool"
        ));
    }
}
