/*
 * Stand-in for the IronSource Ad Quality SDK (an ad service, not served here): why initialize
 * failed. The stand-in only ever fails because it was initialized before.
 */
package com.ironsource.adqualitysdk.sdk;

public enum ISAdQualityInitError {
    AD_QUALITY_ALREADY_INITIALIZED
}
