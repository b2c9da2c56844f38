package com.king.abm.google;

import java.util.HashMap;
import java.util.Map;

/**
 * Settings shared by the Google Mobile Ads providers.
 */
public class AbmAdProviderGoogle {
    /**
     * Mediation adapter class name -> key of that adapter's credentials that holds its placement.
     */
    public static final Map<String, String> mediationAdapterMetadataInfo = new HashMap<>();

    static {
        mediationAdapterMetadataInfo.put("com.google.ads.mediation.admob.AdMobAdapter", "pubid");
        mediationAdapterMetadataInfo.put("com.google.ads.mediation.applovin.AppLovinMediationAdapter", "zone_id");
        mediationAdapterMetadataInfo.put("com.google.ads.mediation.ironsource.IronSourceMediationAdapter", "instanceId");
        mediationAdapterMetadataInfo.put("com.google.ads.mediation.unity.UnityMediationAdapter", "zoneId");
    }
}
