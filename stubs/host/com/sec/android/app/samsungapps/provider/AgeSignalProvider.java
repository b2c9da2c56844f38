/*
 * Stand-in for the Galaxy Store, another app on the device: install() puts its package (with the age signal
 * provider's version in its meta-data) and this ContentProvider on authority
 * com.sec.android.app.samsungapps.provider.ASAA into Robolectric. call("getAgeSignalResult") answers from the
 * account signed in with signIn(): result_code 0 with the user's status and age range worked out from the birth
 * date and the guardian's answer, or result_code 3 when no account is signed in.
 */
package com.sec.android.app.samsungapps.provider;

import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;

import java.time.LocalDate;
import java.time.Period;

import org.robolectric.Robolectric;

public class AgeSignalProvider extends ContentProvider {
    public static final String PACKAGE = "com.sec.android.app.samsungapps";
    public static final String AUTHORITY = PACKAGE + ".provider.ASAA";
    private static final String VERSION_META = PACKAGE + ".AccountabilityActProvider.version";

    private boolean signedIn;
    private String birthDate;
    private String guardianAnswer;

    /** Installs the store; its meta-data holds the provider version unless version is null. */
    public static AgeSignalProvider install(Context context, Float version) {
        PackageInfo store = new PackageInfo();
        store.packageName = PACKAGE;
        store.applicationInfo = new ApplicationInfo();
        store.applicationInfo.packageName = PACKAGE;
        store.applicationInfo.metaData = new Bundle();
        if (version != null) {
            store.applicationInfo.metaData.putFloat(VERSION_META, version);
        }
        shadowOf(context.getPackageManager()).installPackage(store);
        return Robolectric.setupContentProvider(AgeSignalProvider.class, AUTHORITY);
    }

    /**
     * birthDate as yyyy-MM-dd, or null when the account holds no age; guardianAnswer, for a minor, "PENDING",
     * "DENIED" or the date of the guardian's approval (null: not asked yet, pending).
     */
    public void signIn(String birthDate, String guardianAnswer) {
        signedIn = true;
        this.birthDate = birthDate;
        this.guardianAnswer = guardianAnswer;
    }

    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        if (!"getAgeSignalResult".equals(method)) {
            return super.call(method, arg, extras);
        }
        Bundle result = new Bundle();
        if (!signedIn) {
            result.putInt("result_code", 3);
            return result;
        }
        result.putInt("result_code", 0);
        if (birthDate == null) {
            result.putString("userStatus", "UNKNOWN");
            return result;
        }
        int age = Period.between(LocalDate.parse(birthDate), LocalDate.now()).getYears();
        if (age >= 18) {
            result.putString("userStatus", "VERIFIED");
            result.putString("ageLower", "18");
            return result;
        }
        result.putString("ageLower", age < 13 ? "0" : "13");
        result.putString("ageUpper", age < 13 ? "12" : "17");
        if (guardianAnswer == null || guardianAnswer.equals("PENDING")) {
            result.putString("userStatus", "SUPERVISED_APPROVAL_PENDING");
        } else if (guardianAnswer.equals("DENIED")) {
            result.putString("userStatus", "SUPERVISED_APPROVAL_DENIED");
        } else {
            result.putString("userStatus", "SUPERVISED");
            result.putString("mostRecentApprovalDate", guardianAnswer);
        }
        return result;
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return null;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
