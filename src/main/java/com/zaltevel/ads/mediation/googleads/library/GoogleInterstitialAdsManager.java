/*
 * Loads one interstitial ad by working through a priority list of candidates, then shows it.
 * requestInterstitialAds parses a JSON array into adsInfoList, and loadInterstitialAds takes
 * candidates from the front one at a time on the UI thread. AdMob candidates go to the AdMob
 * loader, GAM candidates to the Ad Manager loader, and any other network is skipped. A failed load
 * moves on to the next candidate, and the first success is kept in loadedAdsInfo and reported as
 * loaded. isAdsLoading blocks new requests while this runs, and InterstitialAdListener reports
 * display events and clears loadedAdsInfo once the ad is dismissed or fails to show.
 */
package com.zaltevel.ads.mediation.googleads.library;

import static com.zaltevel.ads.mediation.googleads.library.KiwiAdsManager.unitySendMessage;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.admanager.AdManagerAdRequest;
import com.google.android.gms.ads.admanager.AdManagerInterstitialAd;
import com.google.android.gms.ads.admanager.AdManagerInterstitialAdLoadCallback;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class GoogleInterstitialAdsManager {

    /**
     * Event names passed to unitySendMessage, one for each stage of an interstitial's life.
     */
    private static final String OnKiwiInterstitialAdLoadFailedEvent = "OnKiwiInterstitialAdLoadFailedEvent";
    private static final String OnKiwiInterstitialAdLoadedEvent = "OnKiwiInterstitialAdLoadedEvent";
    private static final String OnKiwiInterstitialAdDisplayedEvent = "OnKiwiInterstitialAdDisplayedEvent";
    private static final String OnKiwiInterstitialAdDisplayFailedEvent = "OnKiwiInterstitialAdDisplayFailedEvent";
    private static final String OnKiwiInterstitialAdClickedEvent = "OnKiwiInterstitialAdClickedEvent";
    private static final String OnKiwiInterstitialAdHiddenEvent = "OnKiwiInterstitialAdHiddenEvent";
    private static final String OnKiwiInterstitialAdRevenuePaidEvent = "OnKiwiInterstitialAdRevenuePaidEvent";

    private static final String TAG = "KiwiAds";

    /**
     * Created eagerly, so every caller of getInstance shares the list, flag and loaded ad below.
     */
    private static final GoogleInterstitialAdsManager ourInstance = new GoogleInterstitialAdsManager();

    static GoogleInterstitialAdsManager getInstance() {
        return ourInstance;
    }

    /**
     * Set when a candidate is taken, and cleared when a load succeeds, the list runs out or the
     * activity is gone; while it is set, requestInterstitialAds refuses new requests.
     */
    private boolean isAdsLoading;
    /**
     * Untried candidates in input order; loading consumes from index 0, so the list only ever
     * shrinks during one request.
     */
    private List<InterstitialAdsInfo> adsInfoList;
    /**
     * The ad ready to show, replaced on each successful load and set to null once that ad is
     * dismissed or fails to show.
     */
    private InterstitialAdsInfo loadedAdsInfo;

    private GoogleInterstitialAdsManager() {
        isAdsLoading = false;
        adsInfoList = new ArrayList<>();
    }

    InterstitialAdsInfo getLoadedAdsInfo() {
        return loadedAdsInfo;
    }

    /**
     * Each element must be an object; a missing network or aid becomes an empty string through
     * optString.
     */
    private void setupAdsInfo(String adsInfo) {
        try {
            // Cleared first so candidates left over from an earlier request are not tried again.
            adsInfoList.clear();
            JSONArray jsonArray = new JSONArray(adsInfo);
            for (int i = 0; i < jsonArray.length() ; i++) {
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                // A missing "ecpm" counts as 0, since NaN can't go into the revenue JSON.
                double bid = jsonObject.optDouble("ecpm", 0);
                String network = jsonObject.optString("network");
                String aid = jsonObject.optString("aid");
                InterstitialAdsInfo adsInfoData = new InterstitialAdsInfo(aid, network, bid);
                adsInfoList.add(adsInfoData);
            }
        } catch (JSONException e) {
            // Drops entries parsed before the bad element, so a partly parsed list is never loaded
            // and the next step reports an empty list.
            adsInfoList.clear();
        }
    }

    void requestInterstitialAds(Activity activity, String adsInfo, boolean gdprFlag) {
        // The running load and its list are left untouched; only the new caller gets a failure
        // event.
        if (isAdsLoading) {
            Log.i(TAG, "Ads is loading, block request...");
            unitySendMessage(OnKiwiInterstitialAdLoadFailedEvent, "Ads is loading, just return");
        } else {
            setupAdsInfo(adsInfo);
            loadInterstitialAds(activity, gdprFlag);
        }
    }

    private void loadInterstitialAds(final Activity activity, final boolean gdprFlag) {

        // With no activity, or one that is finishing, loading stops silently: the flag is cleared
        // but no event is sent.
        if (activity != null && !activity.isFinishing()) {
            if (adsInfoList.isEmpty()) {
                unitySendMessage(OnKiwiInterstitialAdLoadFailedEvent, "Ads info list is empty");
                isAdsLoading = false;
            } else {
                // Removing the head means each candidate is tried at most once, so the chain of
                // retries ends when the list is empty.
                final InterstitialAdsInfo adsInfo = adsInfoList.remove(0);
                isAdsLoading = true;

                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Matching ignores case, so "admob" and "ADMOB" both take the AdMob path.
                        if (adsInfo.mNetwork.equalsIgnoreCase("Admob")) {
                            loadAdmobInterstitialAds(activity, adsInfo, gdprFlag);
                        } else if (adsInfo.mNetwork.equalsIgnoreCase("GAM")) {
                            loadAdManagerInterstitialAds(activity, adsInfo, gdprFlag);
                        } else {
                            // Unsupported networks are skipped by trying the next candidate with
                            // the same activity and flag.
                            loadInterstitialAds(activity, gdprFlag);
                        }
                    }
                });
            }
        } else {
            isAdsLoading = false;
        }
    }

    private void loadAdmobInterstitialAds(final Activity activity, final InterstitialAdsInfo adsInfo, final boolean gdprFlag) {

        AdRequest adRequest = createAdmobAdRequestWithParameters(gdprFlag);
        Log.i(TAG, "Request admob interstitial");
        InterstitialAd.load(activity, adsInfo.mAdUnit, adRequest, new InterstitialAdLoadCallback() {
            @Override
            public void onAdLoaded(InterstitialAd interstitialAd) {
                Log.i(TAG, "Admob Interstitial ad loaded: " + adsInfo.mAdUnit + "...");
                // Stored on the candidate so showInterstitialAds can reach the ad through
                // loadedAdsInfo.
                adsInfo.mAdmobInterstitialAd = interstitialAd;
                loadedAdsInfo = adsInfo;
                // The listener is attached before the loaded event is sent, so a show triggered by
                // that event still reports its callbacks.
                interstitialAd.setFullScreenContentCallback(new InterstitialAdListener(adsInfo));
                unitySendMessage(OnKiwiInterstitialAdLoadedEvent, adsInfo.getAdsInfoStr());
                isAdsLoading = false;
            }
            @Override
            public void onAdFailedToLoad(LoadAdError adError) {
                Log.i(TAG, "Admob Interstitial ad (" + adsInfo.mAdUnit
                        + ") failed to load with error: " + adError.getMessage());
                // Failure is reported only once no candidates remain, carrying this last error's
                // message; earlier errors are only logged.
                if (adsInfoList.isEmpty()) {
                    unitySendMessage(OnKiwiInterstitialAdLoadFailedEvent, adError.getMessage());
                    isAdsLoading = false;
                } else {
                    loadInterstitialAds(activity, gdprFlag);
                }
            }
        });
    }

    /**
     * Mirrors the AdMob loader with Ad Manager types; both paths leave their result in
     * loadedAdsInfo and clear the flag the same way.
     */
    private void loadAdManagerInterstitialAds(final Activity activity, final InterstitialAdsInfo adsInfo, boolean gdprFlag) {

        AdManagerAdRequest adRequest = createAdManagerAdRequestWithParameters(gdprFlag);
        Log.i(TAG, "Request ad manager interstitial");
        AdManagerInterstitialAd.load(activity, adsInfo.mAdUnit, adRequest, new AdManagerInterstitialAdLoadCallback() {
            @Override
            public void onAdLoaded(AdManagerInterstitialAd adManagerInterstitialAd) {
                Log.i(TAG, "Ad Manager Interstitial ad loaded: " + adsInfo.mAdUnit + "...");
                adsInfo.mAdManagerInterstitialAd = adManagerInterstitialAd;
                loadedAdsInfo = adsInfo;
                adManagerInterstitialAd.setFullScreenContentCallback(new InterstitialAdListener(adsInfo));
                unitySendMessage(OnKiwiInterstitialAdLoadedEvent, adsInfo.getAdsInfoStr());
                isAdsLoading = false;
            }
            @Override
            public void onAdFailedToLoad(LoadAdError adError) {
                Log.i(TAG, "Ad Manager Interstitial ad (" + adsInfo.mAdUnit
                        + ") failed to load with error: " + adError.getMessage());
                if (adsInfoList.isEmpty()) {
                    unitySendMessage(OnKiwiInterstitialAdLoadFailedEvent, adError.getMessage());
                    isAdsLoading = false;
                } else {
                    loadInterstitialAds(activity, gdprFlag);
                }
            }
        });
    }

    /**
     * When gdprFlag is false, adds the AdMobAdapter extra "npa" = "1", which asks for
     * non-personalized ads; when it is true, an empty bundle is still attached.
     */
    private AdManagerAdRequest createAdManagerAdRequestWithParameters(boolean gdprFlag) {
        AdManagerAdRequest.Builder builder = new AdManagerAdRequest.Builder();
        Bundle params = new Bundle();
        if (!gdprFlag) {
            params.putString("npa", "1");
        }
        builder.addNetworkExtrasBundle(AdMobAdapter.class, params);
        return builder.build();
    }

    private AdRequest createAdmobAdRequestWithParameters(boolean gdprFlag) {
        AdRequest.Builder builder = new AdRequest.Builder();
        Bundle params = new Bundle();
        if (!gdprFlag) {
            params.putString("npa", "1");
        }
        builder.addNetworkExtrasBundle(AdMobAdapter.class, params);
        return builder.build();
    }

    /**
     * If both ad fields were set, the Ad Manager ad would win, but each candidate goes through
     * only one loader. With nothing loaded, a load-failed event with an empty message is sent.
     */
    void showInterstitialAds(Activity activity) {
        InterstitialAdsInfo adsInfo = getLoadedAdsInfo();
        if (adsInfo != null && adsInfo.mAdManagerInterstitialAd != null) {
            adsInfo.mAdManagerInterstitialAd.show(activity);
        } else if (adsInfo != null && adsInfo.mAdmobInterstitialAd != null) {
            adsInfo.mAdmobInterstitialAd.show(activity);
        } else {
            unitySendMessage(OnKiwiInterstitialAdLoadFailedEvent, "");
        }
    }

    /**
     * An inner class so it can clear the outer loadedAdsInfo; each instance is bound to one
     * candidate, so every event carries that candidate's unit id and revenue.
     */
    private class InterstitialAdListener extends FullScreenContentCallback {

        private final AdsInfo adsInfo;

        InterstitialAdListener(AdsInfo adsInfo) {
            this.adsInfo = adsInfo;
        }

        @Override
        public void onAdShowedFullScreenContent() {
            // Called when ad is shown.
            Log.i(TAG, "Interstitial ad shown: " + adsInfo.getAdsInfoStr());
            unitySendMessage(OnKiwiInterstitialAdDisplayedEvent, adsInfo.getAdsInfoStr());
            // The revenue payload is the same floor-derived string, so an ecpm of 3.0 reports
            // 0.003 on each display.
            unitySendMessage(OnKiwiInterstitialAdRevenuePaidEvent, adsInfo.getAdsInfoStr());
        }
        @Override
        public void onAdFailedToShowFullScreenContent(AdError adError) {
            // Called when ad fails to show.
            Log.i(TAG, "Interstitial ad (" + adsInfo.getAdsInfoStr()
                    + ") failed to show with error: " + adError.getMessage());
            unitySendMessage(OnKiwiInterstitialAdDisplayFailedEvent, adsInfo.getAdsInfoStr());
            // Clearing this makes the next showInterstitialAds call report a failure until a new
            // load succeeds.
            loadedAdsInfo = null;
        }
        @Override
        public void onAdClicked() {
            // Called when ad is clicked.
            Log.i(TAG, "Interstitial ad clicked: " + adsInfo.getAdsInfoStr());
            unitySendMessage(OnKiwiInterstitialAdClickedEvent, adsInfo.getAdsInfoStr());
        }
        @Override
        public void onAdDismissedFullScreenContent() {
            // Called when ad dismissed fullscreen content.
            Log.i(TAG, "Interstitial ad hidden: " + adsInfo.getAdsInfoStr());
            unitySendMessage(OnKiwiInterstitialAdHiddenEvent, adsInfo.getAdsInfoStr());
            // A dismissed ad is dropped, so each loaded ad can complete only one display before
            // another request is needed.
            loadedAdsInfo = null;
        }
    }
}
