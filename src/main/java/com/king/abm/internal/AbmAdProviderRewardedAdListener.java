package com.king.abm.internal;

/**
 * Results of an {@link AbmAdProviderRewardAd}, handed in by the ABM core that drives the provider.
 */
public interface AbmAdProviderRewardedAdListener {
    void logBreadcrumb(String category, String message);

    /**
     * @param metadata details of the loaded ad (adResponseId, adNetworkClassName, adMediationPlacement)
     */
    void onAdLoaded(AdProviderNameValuePairs metadata);

    void onLoadFailed(int errorCode, String message);

    void onShowFailed(int errorCode, String message);

    void onPlayCompleted();

    void onClosed(boolean completed);

    void onPaidEvent(String value, String currencyCode, int precision);
}
