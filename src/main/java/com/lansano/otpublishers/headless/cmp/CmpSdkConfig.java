/*
 * Which generation of the SDK's storage is in use: V2 keeps its data in the CMP files (".OT_CMP_DEFAULT_USER"
 * and CmpProfileSharedPreferences), V1 in "OTT_DEFAULT_USER" and ProfileSharedPreferences.
 */
package com.lansano.otpublishers.headless.cmp;

public final class CmpSdkConfig {
    public static boolean isSdkV2 = true;
}
