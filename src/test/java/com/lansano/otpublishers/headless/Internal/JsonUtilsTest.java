/*
 * Checks that JsonUtils.isEmpty treats null and zero-length JSON objects and arrays as empty,
 * while an object whose only value is JSON null, or an array holding 0, is not empty.
 */
package com.lansano.otpublishers.headless.Internal;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class JsonUtilsTest {

    @Test
    public void nullAndZeroLengthCountAsEmpty() throws Exception {
        assertTrue(JsonUtils.isEmpty((JSONObject) null));
        assertTrue(JsonUtils.isEmpty(new JSONObject("{}")));
        // org.json keeps an explicit null as a key with JSONObject.NULL, so the object has length
        // 1 and is not empty.
        assertFalse(JsonUtils.isEmpty(new JSONObject("{\"a\":null}")));
        assertTrue(JsonUtils.isEmpty((JSONArray) null));
        assertTrue(JsonUtils.isEmpty(new JSONArray("[]")));
        assertFalse(JsonUtils.isEmpty(new JSONArray("[0]")));
    }
}
