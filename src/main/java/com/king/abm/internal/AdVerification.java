package com.king.abm.internal;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The ad's third-party verifications (custom map "ad_verification"), as JSON:
 * {"verifications":[{"vendorKey":"...","jsResource":"https://.../verify.js","params":"..."}]}.
 */
public class AdVerification {

    public static class Verification {
        public final String vendorKey;
        public final String jsResource;
        public final String params;

        Verification(String vendorKey, String jsResource, String params) {
            this.vendorKey = vendorKey;
            this.jsResource = jsResource;
            this.params = params;
        }
    }

    private List<Verification> mVerifications;

    /** False, keeping nothing, when the text is not JSON of that form. */
    public boolean parseJsonString(String json) {
        try {
            JSONArray array = new JSONObject(json).getJSONArray("verifications");
            List<Verification> verifications = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                JSONObject v = array.getJSONObject(i);
                verifications.add(new Verification(v.optString("vendorKey"), v.optString("jsResource"),
                        v.optString("params")));
            }
            mVerifications = verifications;
            return true;
        } catch (JSONException e) {
            mVerifications = null;
            return false;
        }
    }

    /** True when at least one verification has a script to load. */
    public boolean isValid() {
        if (mVerifications == null) return false;
        for (Verification v : mVerifications) {
            if (v.jsResource != null && !v.jsResource.isEmpty()) return true;
        }
        return false;
    }

    public List<Verification> getVerifications() {
        return mVerifications;
    }
}
