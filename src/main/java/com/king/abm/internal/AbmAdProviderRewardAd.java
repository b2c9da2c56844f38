package com.king.abm.internal;

import android.app.Activity;

/**
 * A full-screen ad of one ad network, driven by the ABM core: it is given the activity, a log tag
 * and a listener, then loads from name/value settings and shows; results reach the listener.
 */
public interface AbmAdProviderRewardAd {
    void setActivity(Activity activity);

    void setLogTag(String placementId);

    void setListener(AbmAdProviderRewardedAdListener listener);

    void load(AdProviderNameValuePairs config);

    void show();

    /**
     * Answers a capability query such as "isPaidEventRequired" with "YES", "NO" or "".
     */
    String getProperty(String name);
}
