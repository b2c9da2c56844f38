/*
 * Stand-in for the Google Mobile Ads SDK (an ad service, not served here): the response an ad came
 * in, the mediation adapter that served it and each adapter's part.
 */
package com.google.android.gms.ads;

import java.util.List;

public class ResponseInfo {
    private final String mResponseId;
    private final String mMediationAdapterClassName;
    private final List<AdapterResponseInfo> mAdapterResponses;

    public ResponseInfo(String responseId, String mediationAdapterClassName, List<AdapterResponseInfo> adapterResponses) {
        mResponseId = responseId;
        mMediationAdapterClassName = mediationAdapterClassName;
        mAdapterResponses = adapterResponses;
    }

    public String getResponseId() {
        return mResponseId;
    }

    public String getMediationAdapterClassName() {
        return mMediationAdapterClassName;
    }

    public List<AdapterResponseInfo> getAdapterResponses() {
        return mAdapterResponses;
    }
}
