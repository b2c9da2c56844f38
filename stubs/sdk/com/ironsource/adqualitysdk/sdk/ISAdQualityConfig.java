/*
 * Stand-in for the IronSource Ad Quality SDK (an ad service, not served here): the settings given
 * to IronSourceAdQuality.initialize, made by its Builder.
 */
package com.ironsource.adqualitysdk.sdk;

public class ISAdQualityConfig {
    final ISAdQualityInitListener initListener;
    final boolean testMode;

    private ISAdQualityConfig(Builder builder) {
        initListener = builder.mInitListener;
        testMode = builder.mTestMode;
    }

    public static class Builder {
        private ISAdQualityInitListener mInitListener;
        private boolean mTestMode;

        public Builder setAdQualityInitListener(ISAdQualityInitListener listener) {
            mInitListener = listener;
            return this;
        }

        public Builder setTestMode(boolean testMode) {
            mTestMode = testMode;
            return this;
        }

        public ISAdQualityConfig build() {
            return new ISAdQualityConfig(this);
        }
    }
}
