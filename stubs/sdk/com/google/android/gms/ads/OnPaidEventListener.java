/*
 * Stand-in for the Google Mobile Ads SDK (an ad service, not served here): told what an ad earned.
 */
package com.google.android.gms.ads;

public interface OnPaidEventListener {
    void onPaidEvent(AdValue adValue);
}
