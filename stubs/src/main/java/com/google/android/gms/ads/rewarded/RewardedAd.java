// Stand-in for the Google Mobile Ads SDK (an ad service, not rebuilt): the reward is earned once the ad
// has been on screen for 5 seconds.
package com.google.android.gms.ads.rewarded;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenAd;
import com.google.android.gms.ads.OnUserEarnedRewardListener;

public class RewardedAd extends FullScreenAd {
    /**
     * A fixed timer, whereas the real SDK rewards when the ad says so.
     */
    private static final long REWARD_AFTER_MILLIS = 5000;

    public static void load(Context context, String adUnitId, AdRequest adRequest, RewardedAdLoadCallback loadCallback) {
        loadAd(adUnitId, adRequest, loadCallback, new RewardedAd());
    }

    public void show(Activity activity, final OnUserEarnedRewardListener rewardListener) {
        final Dialog dialog = showDialog(activity);
        if (dialog != null) {
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (dialog.isShowing()) {
                        rewardListener.onUserEarnedReward(new RewardItem());
                    }
                }
            }, REWARD_AFTER_MILLIS);
        }
    }
}
