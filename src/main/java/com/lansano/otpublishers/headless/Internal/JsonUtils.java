/*
 * Null-safe emptiness checks for org.json objects and arrays, where null and zero-length values
 * both count as empty.
 */
package com.lansano.otpublishers.headless.Internal;

import org.json.JSONArray;
import org.json.JSONObject;

public final class JsonUtils {
    public static boolean isEmpty(JSONObject obj) {
        return obj == null || obj.length() == 0;
    }

    public static boolean isEmpty(JSONArray arr) {
        return arr == null || arr.length() == 0;
    }
}
