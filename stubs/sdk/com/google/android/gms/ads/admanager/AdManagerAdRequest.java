/*
 * Stand-in for the Google Mobile Ads SDK (an ad service, not served here): an ad request, which
 * keeps the network extras (per adapter class) and the custom targeting its Builder was given.
 */
package com.google.android.gms.ads.admanager;

import android.os.Bundle;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AdManagerAdRequest {
    private final Map<String, Bundle> mNetworkExtras;
    private final Bundle mCustomTargeting;

    private AdManagerAdRequest(Builder builder) {
        mNetworkExtras = new HashMap<>(builder.mNetworkExtras);
        mCustomTargeting = new Bundle(builder.mCustomTargeting);
    }

    /** The extras given for that adapter class, or null. */
    public Bundle getNetworkExtrasBundle(Class<?> adapterClass) {
        return mNetworkExtras.get(adapterClass.getName());
    }

    /** Key -> String value, or -> ArrayList of String for a list of values. */
    public Bundle getCustomTargeting() {
        return mCustomTargeting;
    }

    public static class Builder {
        private final Map<String, Bundle> mNetworkExtras = new HashMap<>();
        private final Bundle mCustomTargeting = new Bundle();

        public Builder addNetworkExtrasBundle(Class<?> adapterClass, Bundle networkExtras) {
            mNetworkExtras.put(adapterClass.getName(), networkExtras);
            return this;
        }

        public Builder addCustomTargeting(String key, String value) {
            mCustomTargeting.putString(key, value);
            return this;
        }

        public Builder addCustomTargeting(String key, List<String> values) {
            mCustomTargeting.putStringArrayList(key, new ArrayList<>(values));
            return this;
        }

        public AdManagerAdRequest build() {
            return new AdManagerAdRequest(this);
        }
    }
}
