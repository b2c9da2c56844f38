/*
 * Stand-in for the Google Mobile Ads SDK (an ad service, not served here): one mediation adapter's
 * part in a response, with the credentials it was given.
 */
package com.google.android.gms.ads;

import android.os.Bundle;

public class AdapterResponseInfo {
    private final Bundle mCredentials;

    public AdapterResponseInfo(Bundle credentials) {
        mCredentials = credentials;
    }

    public Bundle getCredentials() {
        return mCredentials;
    }
}
