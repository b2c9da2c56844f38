/*
 * The key set that StorageKeys.isKnownKey consults instead of knownKeys while h.a_4 is set.
 */
package com.lansano.otpublishers.headless.cmp;

import java.util.HashSet;
import java.util.Set;

public final class j {
    public static Set a = new HashSet();
}
