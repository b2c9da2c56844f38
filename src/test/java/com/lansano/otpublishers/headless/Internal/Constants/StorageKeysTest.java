/*
 * Checks StorageKeys.isKnownKey. It matches exact, case-sensitive names and rejects null and names
 * with a suffix. While h.a_4 is true it answers only from j.a, accepting a key listed there and
 * rejecting a normally known one.
 */
package com.lansano.otpublishers.headless.Internal.Constants;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.lansano.otpublishers.headless.cmp.h;
import com.lansano.otpublishers.headless.cmp.j;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StorageKeysTest {

    /**
     * Both values are static, so this puts them back after each test; otherwise isKnownKey would
     * answer differently in the tests that follow.
     */
    @After
    public void resetSwitch() {
        h.a_4 = false;
        j.a.clear();
    }

    @Test
    public void isKnownKeyAnswersFromKnownKeys() {
        assertTrue(StorageKeys.isKnownKey("OT_CMP_SHOULD_SHOW_GLOBAL_OPT_OUT_UI"));
        assertFalse(StorageKeys.isKnownKey("ot_cmp_should_show_global_opt_out_ui"));
        // A known name followed by extra text is rejected, so the check is an exact match, not a
        // prefix match.
        assertFalse(StorageKeys.isKnownKey("OTT_USER_CONSENT_STATUS.int"));
        assertFalse(StorageKeys.isKnownKey(null));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void whileSwitchIsSetOnlyTheOtherSetDecides() {
        j.a.add("CUSTOM_KEY");
        assertFalse(StorageKeys.isKnownKey("CUSTOM_KEY"));
        h.a_4 = true;
        assertTrue(StorageKeys.isKnownKey("CUSTOM_KEY"));
        assertFalse(StorageKeys.isKnownKey("OT_CMP_DSAR_API_RESPONSE"));
    }
}
