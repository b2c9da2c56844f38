/*
 * Loads and shows one full-screen interstitial ad through the Google Mobile Ads SDK and reports
 * each outcome to an AbmAdProviderRewardedAdListener. The caller sets the activity, log tag and
 * listener, then calls load with a name/value config and later show. load builds an ad request
 * from the config and the activity's preferences and hands it to the SDK. The SDK callbacks store
 * the ad, copy response details into metadata and forward load, paid, show, failure and close
 * events to the listener. mInterstitialAd is the shared state: it is filled on a successful load
 * and cleared on every failure or close.
 */
package com.king.abm.google;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;

import androidx.annotation.NonNull;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdValue;
import com.google.android.gms.ads.AdapterResponseInfo;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.OnPaidEventListener;
import com.google.android.gms.ads.ResponseInfo;
import com.google.android.gms.ads.admanager.AdManagerAdRequest;
import com.google.android.gms.ads.admanager.AdManagerInterstitialAd;
import com.google.android.gms.ads.admanager.AdManagerInterstitialAdLoadCallback;
import com.king.abm.internal.AbmAdProviderRewardAd;
import com.king.abm.internal.AbmAdProviderRewardedAdListener;
import com.king.abm.internal.AdProviderNameValuePairs;
import com.king.abm.internal.AdRunnable;

import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class AbmAdProviderInterstitialAdGoogle implements AbmAdProviderRewardAd {

    /**
     * Built by setLogTag from the placement id; it stays null until setLogTag runs, so earlier
     * logs use a null tag.
     */
    private String LOG_TAG;
    private Activity mActivity;
    private AbmAdProviderRewardedAdListener mListener;

    /**
     * Non-null only between a successful load callback and the next failure or dismissal, so show
     * works only once per load.
     */
    private AdManagerInterstitialAd mInterstitialAd;

    /**
     * Replaced by a fresh empty set on every load call.
     */
    private AdProviderNameValuePairs mMetadata = new AdProviderNameValuePairs();
    /**
     * Parsed from the "admob_immersive_mode" config value and applied to the ad once it has
     * loaded.
     */
    private boolean mImmersiveMode;
    /**
     * Taken from "adQualityUserKey" at load time and passed on when the ad is shown.
     */
    private String mAdQualityUserKey;

    /**
     * Looks up an adapter class by name, trying a second class name if the first is absent, and
     * calls its static changeUserId(String) through reflection. A null or empty id is skipped. Any
     * failure in the lookup or the call is swallowed, so a build without either class shows the ad
     * as usual.
     */
    private static void callIronSourceChangeUserId(String userId) {
		if (userId != null && !userId.isEmpty()) {
			String IRONSOURCE_ADQUALITY_ADAPTER_CLASS = "com.king.abm.adquality.IronSourceAdQualityAdapter";
			
			try {
				Class<?> adqAdapterClass;
				try {
					adqAdapterClass = Class.forName(IRONSOURCE_ADQUALITY_ADAPTER_CLASS);
				} catch (ClassNotFoundException e) {
					String IRONSOURCE_ADQUALITY_ADAPTER_FALLBACK_CLASS = "com.king.abm.ironsource.AbmAdProviderRewardAdIronSourceRV";
					adqAdapterClass = Class.forName(IRONSOURCE_ADQUALITY_ADAPTER_FALLBACK_CLASS);
				}
				// The null receiver passed to invoke means changeUserId must be static on
				// whichever class was found.
				Method method = adqAdapterClass.getMethod("changeUserId", new Class[] {String.class});
				method.invoke(null, userId);
			} catch(Exception e) {
				
				// IronSource plugin is not included
			}
		}
	}
    
    public void destroy() {
        mListener = null;
    }

    @Override
    public void setActivity(Activity activity) {
        mActivity = activity;
    }

    @Override
    public void setLogTag(String placementId) {
        LOG_TAG = "ads_provider_" + placementId;
    }

    @Override
    public void setListener(AbmAdProviderRewardedAdListener listener) {
        mListener = listener;
    }

    /**
     * Returns 0 when the metadata has no "adDuration" entry. Any stored value must be a Double, or
     * the cast throws ClassCastException.
     */
    public double getDuration() {
        synchronized (this) {
        	Object duration = mMetadata.getValue("adDuration");
        	double value = 0;
        	if(duration != null) {
        		value = (Double) duration;
        	}
            return value;
        }
    }
    
    /**
     * Wraps the runnable in an AdRunnable tagged with LOG_TAG and hands it to postOnMainThread, so
     * SDK calls and listener calls in load and show go through the same dispatch.
     */
    private void run(final Runnable runnable)
    {
    	new AdRunnable(LOG_TAG)
		{
    		@Override
			public void wrappedCode()
			{
				runnable.run();
			}
		}.postOnMainThread();
    }

    @Override
    public void load(final AdProviderNameValuePairs nvpFileConfig) {
        // Clears the previous ad and metadata first, so a show that runs before the new load
        // callback fails instead of showing a stale ad.
        mMetadata = new AdProviderNameValuePairs();
        mInterstitialAd = null;
        String mode = (String)nvpFileConfig.getValue("admob_immersive_mode", "false");
        // Any value other than "true", in any letter case, turns immersive mode off. This includes
        // the default "false".
        mImmersiveMode = mode.equalsIgnoreCase("true")?true:false;
        mAdQualityUserKey = (String)nvpFileConfig.getValue("adQualityUserKey", "");

        // Kept so the anonymous runnables and SDK callbacks can reach this provider's private
        // handlers, because this inside them means the inner object.
        final AbmAdProviderInterstitialAdGoogle instance = this;
        // The request is built inside run on a short-lived thread rather than on the caller's
        // thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                instance.run(new Runnable() {
                    @Override
                    public void run()
                    {
                        mListener.logBreadcrumb(LOG_TAG, "GMA interstitial - Setup Request");

                        final AdManagerAdRequest.Builder adRequestBuilder = new AdManagerAdRequest.Builder();

                        Bundle extras = new Bundle();

                        // Add a flag to disable personalized ads
                        if (mActivity != null) {
                            // Consent is read from this activity's private preferences. A missing
                            // "abm_gma_ads_personalized" key counts as false, so "npa" is set
                            // unless that key is true.
                            SharedPreferences preferences = mActivity.getPreferences(Context.MODE_PRIVATE);
                            boolean adsPersonalized = preferences.getBoolean("abm_gma_ads_personalized", false);
                            if (!adsPersonalized) {
                                extras.putString("npa", "1");
                            }
                        } else {
                            extras.putString("npa", "1");
                        }

                        // A configured creative type marks the request as a test request
                        String creativeType = (String)nvpFileConfig.getValue("gmaFtCreativeType", "");
                        if(!creativeType.isEmpty()) {
                            extras.putString("ft_ctype", creativeType);
                            extras.putString("is_test_request", "true");
                        }

                        // The extras are attached only when at least one flag was set. With
                        // personalization allowed and no creative type, the request carries no
                        // AdMob extras.
                        if (!extras.isEmpty()) {
                            adRequestBuilder.addNetworkExtrasBundle(AdMobAdapter.class, extras);
                        }
                        // Key/value pairs for custom targeting; a value starting with '|' is a '|'-separated list

                        String[] targetingKeyValuePairs = (String[])nvpFileConfig.getValue("targetingKeyValues");
                        if (targetingKeyValuePairs != null)
                        {
                            mListener.logBreadcrumb("google", "add custom targeting ");
                            // Reads the array in key/value pairs, so an odd trailing key is
                            // ignored. For example, ["k1","v1","k2","|a|b"] adds k1=v1 and
                            // k2=[a,b]. A value of "|" alone becomes a list holding one empty
                            // string.
                            for (int i = 0; i+1 < targetingKeyValuePairs.length; i+=2)
                            {
                                if(targetingKeyValuePairs[i+1].length()>0 && targetingKeyValuePairs[i+1].charAt(0)=='|')
                                	adRequestBuilder.addCustomTargeting(targetingKeyValuePairs[i], Arrays.asList(targetingKeyValuePairs[i+1].substring(1).split("\\|")));
                                else
                                	adRequestBuilder.addCustomTargeting(targetingKeyValuePairs[i], targetingKeyValuePairs[i+1]);
                            }
                        }

                        final AdManagerAdRequest adRequest = adRequestBuilder.build();

                        // Without an activity the SDK is never called, and the failure is reported
                        // through the same handler as an SDK load error.
                        if(mActivity != null)
                        {
                            mListener.logBreadcrumb("External", "GMA interstitial - loadAd");
                            String adUnitId = (String)nvpFileConfig.getValue("adUnitId");
                            AdManagerInterstitialAd.load(mActivity, adUnitId, adRequest,
                                    new AdManagerInterstitialAdLoadCallback() {
                                        @Override
                                        public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                                            // Handle the error
                                            mInterstitialAd = null;
                                            Log.d(LOG_TAG, "AbmAdProviderInterstitialAdGoogle:onAdFailedToLoad" + " | " + loadAdError.getMessage() + " | " + loadAdError.getCode());
                                            instance.onInterstitialAdFailedToLoad(loadAdError);
                                        }

                                        @Override
                                        public void onAdLoaded(@NonNull AdManagerInterstitialAd interstitialAd) {
                                            // The paid-event listener is attached before the ad is
                                            // stored, so revenue from the ad's whole lifetime is
                                            // forwarded.
                                            interstitialAd.setOnPaidEventListener(new OnPaidEventListener() {
                                                @Override
                                                public void onPaidEvent(@NonNull AdValue adValue) {
                                                    // The micros value is shifted three places left as
                                                    // plain text. For example, 1500000 becomes
                                                    // "1500.000", and that string is what the listener
                                                    // receives.
                                                    BigDecimal valueMicros = new BigDecimal(adValue.getValueMicros());
                                                    instance.onPaidEvent(valueMicros.movePointLeft(3).toPlainString(),
                                                            adValue.getCurrencyCode(),
                                                            adValue.getPrecisionType());
                                                }
                                            });
                                            // Stored before onInterstitialAdLoaded runs, because
                                            // that handler reads the response info from this
                                            // field.
                                            mInterstitialAd = interstitialAd;
                                            if(mInterstitialAd != null) {
                                                mInterstitialAd.setImmersiveMode(mImmersiveMode);
                                            }
                                            Log.d(LOG_TAG, "AbmAdProviderInterstitialAdGoogle:onAdLoaded");
                                            instance.onInterstitialAdLoaded();
                                        }
                                    });
                        }
                        else {
                            Log.d(LOG_TAG, "Ad Failed to Load, Activity is null");
                            instance.onInterstitialAdFailedToLoad(new LoadAdError(404, "Ad Failed to Load, Activity is null", "LoadAd", null, null));
                        }
                    }
                });
            }
        }).start();

    }

    @Override
    public void show() {
        final AbmAdProviderInterstitialAdGoogle instance = this;
        run(new Runnable() {
            @Override
            public void run() {
                Log.i(LOG_TAG, "will show interstitial ads");
                try {
                	
                	mListener.logBreadcrumb("External", "GMA interstitial - show");
                    // Passes the ad-quality user key just before showing. An empty key skips the
                    // reflective call.
                    callIronSourceChangeUserId(mAdQualityUserKey);

                    // The callback is set before show so the dismissal and failure events are not
                    // missed. If no ad is loaded, this line throws NullPointerException and the
                    // catch below reports a show failure.
                    mInterstitialAd.setFullScreenContentCallback(new FullScreenContentCallback(){

                            @Override
                            public void onAdFailedToShowFullScreenContent(AdError adError) {
                                // Called when ad fails to show.
                                Log.e(LOG_TAG, "onAdFailedToShowFullScreenContent");
                                mListener.logBreadcrumb(LOG_TAG, "GMA interstitial - onAdFailedToShowFullScreenContent");
                                instance.onInterstitialAdFailedToShow(adError);
                            }

                            @Override
                            public void onAdShowedFullScreenContent() {
                                // Called when ad is shown.
                                Log.i(LOG_TAG, "onAdShowedFullScreenContent");
                                mListener.logBreadcrumb(LOG_TAG, "GMA interstitial - onAdShowedFullScreenContent");
                            }

                            @Override
                            public void onAdDismissedFullScreenContent() {
                                // Called when ad is dismissed.
                                Log.i(LOG_TAG, "onAdDismissedFullScreenContent");
                                mListener.logBreadcrumb(LOG_TAG, "GMA interstitial - onAdDismissedFullScreenContent");
                                instance.onInterstitialAdClosed();
                            }
                        });
                    mInterstitialAd.show(mActivity);

                } catch (Throwable e) {
                	Log.w(LOG_TAG, "failed to show interstitial ads: " + e.getMessage());
                	mListener.logBreadcrumb(LOG_TAG, "GMA interstitial - show failed");
                    instance.onInterstitialAdFailedToShow(new AdError(404, e.getMessage(), "ShowAd"));
                }
            }
        });
    }

    /**
     * Answers the fixed capability queries: paid events are required and metadata is not. Any
     * other key gives an empty string. A null key throws NullPointerException.
     */
    @Override
    public String getProperty(String s) {
        if (s.equals("isPaidEventRequired")) {
            return "YES";
        }
        if (s.equals("isMetadataRequired")) {
            return "NO";
        }
        return "";
    }

    /**
     * Collects the response id, mediation adapter class and mediation placement into new metadata
     * and passes it to onAdLoaded. Metadata is sent even when empty, if there is no response info.
     * Any error along the way is turned into onLoadFailed with code 8888.
     */
    private void onInterstitialAdLoaded() {
        // A load that destroy outlived has no one left to tell
        if (mListener == null) {
            return;
        }
        mListener.logBreadcrumb(LOG_TAG, "onInterstitialAdLoaded");

        try {
            synchronized (this) {
                ResponseInfo responseInfo = mInterstitialAd.getResponseInfo();
                AdProviderNameValuePairs responseInfoMetadata = new AdProviderNameValuePairs();
                if (responseInfo != null) {
                    Log.d("Internal", "GMA interstitial - onAdLoaded - " +
                            responseInfo.getResponseId() + " - " +
                            responseInfo.getMediationAdapterClassName());
                    mListener.logBreadcrumb("Internal", "GMA interstitial - onAdLoaded - " +
                            responseInfo.getResponseId() + " - " +
                            responseInfo.getMediationAdapterClassName());
                    addResponseInfo(responseInfo, responseInfoMetadata);
                }
                mListener.onAdLoaded(responseInfoMetadata);
            }

        } catch (Throwable e) {
            Log.e(LOG_TAG, "error in onInterstitialAdLoaded " + e.getMessage());
            mListener.logBreadcrumb("Internal", "GMA interstitial - onLoadFailed " + e.getMessage());
            mListener.onLoadFailed(8888, "error loading video");
        }
    }

    /**
     * Forwards the SDK error code and message to onLoadFailed. The ad is cleared after the try, so
     * it is cleared even if the listener throws.
     */
    private void onInterstitialAdFailedToLoad(LoadAdError error) {
        if (mListener == null) {
            mInterstitialAd = null;
            return;
        }
        try {
            synchronized (this) {
                
                String errorMsg = error.getMessage();
                int errorNum = error.getCode();
                mListener.logBreadcrumb("Internal", "GMA interstitial - onLoadFailed: " + errorMsg);
                mListener.onLoadFailed(errorNum, errorMsg);
                
            }
        } catch (Throwable e) {
            mListener.logBreadcrumb(LOG_TAG, "failed to load failed: " + e.getMessage());
        }
        mInterstitialAd = null;
    }

    /**
     * Reports the show failure, then clears the ad outside the try block, so a retry needs a new
     * load.
     */
    private void onInterstitialAdFailedToShow(AdError adError) {
        try {
            synchronized (this) {
            	
            	mListener.logBreadcrumb("Internal", "GMA interstitial - onShowFailed: "+adError.getMessage());
                mListener.onShowFailed(adError.getCode(), adError.getMessage());
            }
        } catch (Throwable e) {
            mListener.logBreadcrumb(LOG_TAG, "failed to show failed: " + e.getMessage());
        }
        mInterstitialAd = null;
    }


    /**
     * Reports onPlayCompleted and then onClosed(true) on every dismissal, because an interstitial
     * has no reward step. The ad is cleared inside the lock only if both listener calls return
     * normally.
     */
    private void onInterstitialAdClosed() {
        try {
            synchronized (this) {
            	
            	mListener.logBreadcrumb("Internal", "GMA interstitial - onPlayCompleted");
                mListener.onPlayCompleted();

                mListener.logBreadcrumb("Internal", "GMA interstitial - onClosed");
                mListener.onClosed(true);

                mInterstitialAd = null;
            }
        } catch (Throwable e) {
            mListener.logBreadcrumb(LOG_TAG, "failed when closing interstitial ad session: " + e.getMessage());
        }
    }


    /**
     * Compares the given name with the winning adapter's class name. A null class name on the
     * response gives false.
     */
    private Boolean isMediationAdapter (ResponseInfo responseInfo, @NonNull String adapterClassName) {
        return adapterClassName.equals(responseInfo.getMediationAdapterClassName());
    }

    /**
     * For each adapter response with credentials, reads the string stored under valueFetchKey and
     * adds it as "adMediationPlacement". Null or empty values and responses without credentials
     * are skipped. A null list adds nothing.
     */
    private void getMediationAdapterResponse(AdProviderNameValuePairs nvpMetadata,
                                             List<AdapterResponseInfo> adapterResponseInfoList,
                                             String valueFetchKey) {
        if (adapterResponseInfoList == null) {
            return;
        }

        for (AdapterResponseInfo adapterResponseInfo: adapterResponseInfoList) {
            Bundle bundleCredentials = adapterResponseInfo.getCredentials();

            if (bundleCredentials == null){
                continue;
            }

            String mediationStr = bundleCredentials.getString(valueFetchKey);
            if (mediationStr != null && mediationStr.length() > 0) {
                nvpMetadata.add("adMediationPlacement", mediationStr);
            }
        }
    }

    /**
     * Adds the response id when present. It adds network and placement entries only when a
     * mediation adapter class name is reported.
     */
    private void addResponseInfo(ResponseInfo responseInfo, AdProviderNameValuePairs nvpMetadata) {

        String responseId = responseInfo.getResponseId();
        if (null != responseId) {
            nvpMetadata.add("adResponseId", responseId);
        }

        String adapterClassName = responseInfo.getMediationAdapterClassName();
        if (adapterClassName == null) {
            return;
        }
        nvpMetadata.add("adNetworkClassName", adapterClassName);

        // Each map entry pairs an adapter class name with the credentials key that holds its
        // placement. Only the entry whose name matches the winning adapter adds a placement.
        for (Map.Entry<String, String> adapterEntry : AbmAdProviderGoogle.mediationAdapterMetadataInfo.entrySet()) {
            if (isMediationAdapter(responseInfo, adapterEntry.getKey())) {
                getMediationAdapterResponse(nvpMetadata, responseInfo.getAdapterResponses(), adapterEntry.getValue());
            }
        }
    }

    /**
     * Passes the formatted value, currency code and precision type to the listener unchanged.
     */
    private void onPaidEvent(String valueMicros, String currencyCode, int precision)
    {
        mListener.onPaidEvent(valueMicros, currencyCode, precision);
    }

}
