/*
 * Holds one queued interstitial ad unit's id, network and floor price, plus slots for a loaded
 * AdMob or Ad Manager interstitial.
 */
package com.zaltevel.ads.mediation.googleads.library;

import com.google.android.gms.ads.admanager.AdManagerInterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAd;

class InterstitialAdsInfo extends AdsInfo {
    InterstitialAd mAdmobInterstitialAd;
    AdManagerInterstitialAd mAdManagerInterstitialAd;

    InterstitialAdsInfo(String adsId, String network, double floorPrice) {
        super(adsId, network, floorPrice);
    }
}
