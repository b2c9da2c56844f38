/*
 * Stand-in for the Google Mobile Ads SDK (an ad service, not served here): told whether
 * AdManagerInterstitialAd.load got an ad. Override the calls of interest.
 */
package com.google.android.gms.ads.admanager;

import com.google.android.gms.ads.LoadAdError;

public abstract class AdManagerInterstitialAdLoadCallback {
    public void onAdLoaded(AdManagerInterstitialAd interstitialAd) {
    }

    public void onAdFailedToLoad(LoadAdError loadAdError) {
    }
}
