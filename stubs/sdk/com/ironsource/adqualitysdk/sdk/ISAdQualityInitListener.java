/*
 * Stand-in for the IronSource Ad Quality SDK (an ad service, not served here): the listener that
 * IronSourceAdQuality.initialize reports its outcome to.
 */
package com.ironsource.adqualitysdk.sdk;

public interface ISAdQualityInitListener {
    void adQualitySdkInitSuccess();

    void adQualitySdkInitFailed(ISAdQualityInitError error, String message);
}
