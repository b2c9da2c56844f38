/*
 * Process-wide switch read by StorageKeys.isKnownKey: while a_4 is set, key lookups go to j.a.
 */
package com.lansano.otpublishers.headless.cmp;

public final class h {
    public static boolean a_4;
}
