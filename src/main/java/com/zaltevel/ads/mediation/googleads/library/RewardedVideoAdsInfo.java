/*
 * Holds one queued rewarded ad unit's id, network and floor price, plus its ad once loaded.
 */
package com.zaltevel.ads.mediation.googleads.library;

import com.google.android.gms.ads.rewarded.RewardedAd;

class RewardedVideoAdsInfo extends AdsInfo {
    RewardedAd mRewardedAd;

    RewardedVideoAdsInfo(String adsId, String network, double floorPrice) {
        super(adsId, network, floorPrice);
    }
}
