/*
 * Stand-in for the Google Mobile Ads SDK (an ad service, not served here): the AdMob network's
 * adapter class, which names the network extras of a request and the adapter that served an ad.
 */
package com.google.ads.mediation.admob;

public class AdMobAdapter {
    /** Key of the adapter's credentials that holds the ad unit it served. */
    public static final String CREDENTIALS_AD_UNIT = "pubid";
}
