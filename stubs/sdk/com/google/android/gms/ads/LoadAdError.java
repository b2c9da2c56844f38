/*
 * Stand-in for the Google Mobile Ads SDK (an ad service, not served here): why an ad did not load.
 */
package com.google.android.gms.ads;

public class LoadAdError extends AdError {
    private final AdError mCause;
    private final ResponseInfo mResponseInfo;

    public LoadAdError(int code, String message, String domain, AdError cause, ResponseInfo responseInfo) {
        super(code, message, domain);
        mCause = cause;
        mResponseInfo = responseInfo;
    }
}
