/*
 * Stand-in for the Google Mobile Ads SDK (an ad service, not served here): what a full-screen ad
 * reports while it is shown. Override the calls of interest.
 */
package com.google.android.gms.ads;

public abstract class FullScreenContentCallback {
    public void onAdFailedToShowFullScreenContent(AdError adError) {
    }

    public void onAdShowedFullScreenContent() {
    }

    public void onAdDismissedFullScreenContent() {
    }
}
