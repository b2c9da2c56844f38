/*
 * Stand-in for the Google Mobile Ads SDK (an ad service, not served here): a full-screen ad.
 * load answers on the main looper: failed (code 1) for an empty ad unit id, else loaded, served by
 * the AdMob adapter with the ad unit id in its credentials and a response id made of the ad unit id
 * and the load's number. show reports shown, then dismissed, to the FullScreenContentCallback. The
 * host (test or example) plays the ad network: it finds the last loaded ad and its request with
 * getLastLoaded/getRequest, and makes the ad report what it earned with reportPaidEvent.
 */
package com.google.android.gms.ads.admanager;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdValue;
import com.google.android.gms.ads.AdapterResponseInfo;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.OnPaidEventListener;
import com.google.android.gms.ads.ResponseInfo;

import java.util.Collections;

public class AdManagerInterstitialAd {
    private static final String ERROR_DOMAIN = "com.google.android.gms.ads";
    private static int sLoads;
    private static AdManagerInterstitialAd sLastLoaded;

    private final AdManagerAdRequest mRequest;
    private final ResponseInfo mResponseInfo;
    private OnPaidEventListener mOnPaidEventListener;
    private FullScreenContentCallback mFullScreenContentCallback;
    private boolean mImmersiveMode;

    private AdManagerInterstitialAd(AdManagerAdRequest request, ResponseInfo responseInfo) {
        mRequest = request;
        mResponseInfo = responseInfo;
    }

    public static void load(Context context, String adUnitId, AdManagerAdRequest request,
                            final AdManagerInterstitialAdLoadCallback callback) {
        Handler main = new Handler(Looper.getMainLooper());
        if (adUnitId == null || adUnitId.isEmpty()) {
            final LoadAdError error = new LoadAdError(1, "Invalid request: empty ad unit id", ERROR_DOMAIN, null, null);
            main.post(() -> callback.onAdFailedToLoad(error));
            return;
        }
        Bundle credentials = new Bundle();
        credentials.putString(AdMobAdapter.CREDENTIALS_AD_UNIT, adUnitId);
        ResponseInfo responseInfo = new ResponseInfo(adUnitId + "#" + (++sLoads), AdMobAdapter.class.getName(),
                Collections.singletonList(new AdapterResponseInfo(credentials)));
        final AdManagerInterstitialAd ad = new AdManagerInterstitialAd(request, responseInfo);
        sLastLoaded = ad;
        main.post(() -> callback.onAdLoaded(ad));
    }

    public static AdManagerInterstitialAd getLastLoaded() {
        return sLastLoaded;
    }

    public AdManagerAdRequest getRequest() {
        return mRequest;
    }

    public ResponseInfo getResponseInfo() {
        return mResponseInfo;
    }

    public void setOnPaidEventListener(OnPaidEventListener listener) {
        mOnPaidEventListener = listener;
    }

    public void setImmersiveMode(boolean immersiveMode) {
        mImmersiveMode = immersiveMode;
    }

    public void setFullScreenContentCallback(FullScreenContentCallback callback) {
        mFullScreenContentCallback = callback;
    }

    public void show(Activity activity) {
        if (mFullScreenContentCallback != null) {
            mFullScreenContentCallback.onAdShowedFullScreenContent();
            mFullScreenContentCallback.onAdDismissedFullScreenContent();
        }
    }

    /** Reports to the OnPaidEventListener that the ad earned valueMicros of currencyCode. */
    public void reportPaidEvent(long valueMicros, String currencyCode, int precisionType) {
        if (mOnPaidEventListener != null) {
            mOnPaidEventListener.onPaidEvent(new AdValue(precisionType, currencyCode, valueMicros));
        }
    }
}
