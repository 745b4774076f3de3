package com.zaltevel.ads.mediation.googleads.library;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.OnUserEarnedRewardListener;
import com.google.android.gms.ads.admanager.AdManagerAdRequest;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Singleton that loads one rewarded ad at a time by trying a queue of ad units parsed from a JSON
 * array, and forwards every ad event to Unity by name.
 */
class GoogleRewardedAdsManager {

  private static final String TAG = "KiwiAds";

  /**
   * Triggers when the ad is loaded
   * Info of ads is passed in the parameter
   */
  private static final String OnKiwiRewardedAdLoadedEvent = "OnKiwiRewardedAdLoadedEvent";
  /**
   * Triggers when the ad is not loaded (error)
   * Error message is passed in parameter as string
   */
  private static final String OnKiwiRewardedAdLoadFailedEvent = "OnKiwiRewardedAdLoadFailedEvent";
  /**
   * Triggers when the ad is displayed
   * Info of ads is passed in the parameter (same as loaded event)
   */
  private static final String OnKiwiRewardedAdDisplayedEvent = "OnKiwiRewardedAdDisplayedEvent";
  /**
   * Triggers when the ad is not displayed (error)
   * Info of ads is passed in the parameter, or an empty string if no ad is loaded
   */
  private static final String OnKiwiRewardedAdDisplayFailedEvent = "OnKiwiRewardedAdDisplayFailedEvent";
  /**
   * Triggers when the ad is clicked
   * Info of ads is passed in the parameter (same as loaded event)
   */
  private static final String OnKiwiRewardedAdClickedEvent = "OnKiwiRewardedAdClickedEvent";
  /**
   * Triggers when the ad is closed after the user earned the reward
   * Info of ads is passed in the parameter (same as loaded event)
   */
  private static final String OnKiwiUserRewardedEvent = "OnKiwiUserRewardedEvent";
  /**
   * Triggers when the ad is hidden
   * Info of ads is passed in the parameter (same as loaded event)
   */
  private static final String OnKiwiRewardedAdHiddenEvent = "OnKiwiRewardedAdHiddenEvent";
  /**
   * Triggers when the rewarded is started
   * Info of ads is passed in the parameter (same as loaded event)
   */
  private static final String OnKiwiRewardedAdVideoStartedEvent = "OnKiwiRewardedAdVideoStartedEvent";
  /**
   * Triggers when the rewarded is complete
   * Info of ads is passed in the parameter (same as loaded event)
   */
  private static final String OnKiwiRewardedAdVideoCompletedEvent = "OnKiwiRewardedAdVideoCompletedEvent";
  /**
   * Triggers when the ad is displayed, to report revenue
   * Info of ads is passed in the parameter (same as loaded event)
   */
  private static final String OnKiwiRewardedAdRevenuePaidEvent = "OnKiwiRewardedAdRevenuePaidEvent";

  private static final GoogleRewardedAdsManager ourInstance = new GoogleRewardedAdsManager();

  static GoogleRewardedAdsManager getInstance() {
    return ourInstance;
  }

  private GoogleRewardedAdsManager() {
  }

  private boolean isAdsLoading = false;
  private List<RewardedVideoAdsInfo> adsInfoList = new ArrayList<>();

  private RewardedVideoAdsInfo loadedAdsInfo;
  private RewardedAdListener rewardedAdListener;

  RewardedVideoAdsInfo getLoadedAdsInfo() {
    return loadedAdsInfo;
  }

  private class RewardedAdListener extends FullScreenContentCallback {

    private final AdsInfo adsInfo;

    /**
     * Set by the show call's reward listener; read on dismissal to decide whether the rewarded
     * event is sent.
     */
    private boolean hasGrantedReward;

    RewardedAdListener(AdsInfo adsInfo) {
      this.adsInfo = adsInfo;
    }

    /**
     * Displayed, video started and revenue paid all fire together here, in that order, with the
     * same info string.
     */
    @Override
    public void onAdShowedFullScreenContent() {
        Log.i(TAG, "Rewarded ad shown: " + adsInfo.getAdsInfoStr());
        KiwiAdsManager.unitySendMessage(OnKiwiRewardedAdDisplayedEvent, adsInfo.getAdsInfoStr());
        KiwiAdsManager.unitySendMessage(OnKiwiRewardedAdVideoStartedEvent, adsInfo.getAdsInfoStr());
        KiwiAdsManager.unitySendMessage(OnKiwiRewardedAdRevenuePaidEvent, adsInfo.getAdsInfoStr());
    }

    @Override
    public void onAdFailedToShowFullScreenContent(AdError adError) {
       Log.i(TAG, "Rewarded ad (" + adsInfo.getAdsInfoStr() + ") failed to show with error: " + adError.getMessage());
       KiwiAdsManager.unitySendMessage(OnKiwiRewardedAdDisplayFailedEvent, adsInfo.getAdsInfoStr());
       // Clearing the loaded info makes isRewardedVideoReady report false, so a new load is needed
       // before another show.
       loadedAdsInfo = null;
    }

    @Override
    public void onAdClicked() {
       Log.i(TAG, "Rewarded ad clicked: " + adsInfo.getAdsInfoStr());
       KiwiAdsManager.unitySendMessage(OnKiwiRewardedAdClickedEvent, adsInfo.getAdsInfoStr());
    }

    @Override
    public void onAdDismissedFullScreenContent() {
        // Completed is sent on every dismissal, even without a reward; only the rewarded event
        // depends on hasGrantedReward.
        KiwiAdsManager.unitySendMessage(OnKiwiRewardedAdVideoCompletedEvent, adsInfo.getAdsInfoStr());

        if (hasGrantedReward) {
            KiwiAdsManager.unitySendMessage(OnKiwiUserRewardedEvent, adsInfo.getAdsInfoStr());
        }
        Log.i(TAG, "Rewarded ad hidden: " + adsInfo.getAdsInfoStr());
        KiwiAdsManager.unitySendMessage(OnKiwiRewardedAdHiddenEvent, adsInfo.getAdsInfoStr());
        loadedAdsInfo = null;
    }
  }

  /**
   * Replaces the queue with one entry per array item, in array order. Missing keys fall back to
   * opt defaults (0 for ecpm, empty strings otherwise). A parse error leaves the queue empty, so
   * the load then reports an empty list.
   */
  private void setupAdsInfo(String adsInfo) {
    try {
      adsInfoList.clear();

      JSONArray adsInfoArray = new JSONArray(adsInfo);
      for (int i = 0; i < adsInfoArray.length(); i++) {
        JSONObject adsInfoItem = adsInfoArray.getJSONObject(i);
        double floorPrice = adsInfoItem.optDouble("ecpm", 0);
        String network = adsInfoItem.optString("network");
        String adUnitId = adsInfoItem.optString("aid");

        RewardedVideoAdsInfo rewardedVideoAdsInfo = new RewardedVideoAdsInfo(adUnitId, network, floorPrice);
        adsInfoList.add(rewardedVideoAdsInfo);
      }
    } catch (JSONException jsonException) {
      adsInfoList.clear();
    }
  }

  /**
   * Only one load chain runs at a time; a request during a load fails at once and leaves the
   * running chain and its queue untouched.
   */
  void requestRewardedVideoAds(final Activity activity , String adsInfo, final boolean gdprFlag) {
    if (isAdsLoading) {
     Log.i(TAG, "Rewarded ads is loading, block request...");
     KiwiAdsManager.unitySendMessage(OnKiwiRewardedAdLoadFailedEvent, "Ads is loading, just return");
     return;
    }

    setupAdsInfo(adsInfo);
    loadRewardedAds(activity, gdprFlag);
  }

  // Tries the queued ad units one by one until one loads
  private void loadRewardedAds(final Activity activity, final boolean gdprFlag) {
    if (activity == null || activity.isFinishing()) {
      isAdsLoading = false;
      return;
    }

    if (adsInfoList.isEmpty()) {
     KiwiAdsManager.unitySendMessage(OnKiwiRewardedAdLoadFailedEvent, "Ads info list is empty");
     isAdsLoading = false;
     return;
    }

    final RewardedVideoAdsInfo adsInfo = adsInfoList.remove(0);
    // Set here and cleared by whichever branch ends the chain: success, the last unit failing, or
    // an empty queue.
    isAdsLoading = true;

    activity.runOnUiThread(new Runnable() {
      public void run() {
        if (adsInfo.mNetwork.equalsIgnoreCase("Admob")) {
          loadAdmobRewardedAds(activity, adsInfo, gdprFlag);
        } else if (adsInfo.mNetwork.equalsIgnoreCase("GAM")) {
          loadAdManagerRewardedAds(activity, adsInfo, gdprFlag);
        } else {
          loadRewardedAds(activity, gdprFlag);
        }
      }
    });
  }

  private void loadAdmobRewardedAds(final Activity activity, final RewardedVideoAdsInfo adsInfo, final boolean gdprFlag) {
    AdRequest adRequest = createAdmobAdRequestWithParameters(gdprFlag);
    
    Log.i(TAG, "Request admob rewarded ads");

    RewardedAd.load(activity, adsInfo.mAdUnit, adRequest, new RewardedAdLoadCallback() {
      @Override
      public void onAdLoaded(RewardedAd rewardedAd) {
          Log.i(TAG, "Admob rewarded ad loaded: " + adsInfo.mAdUnit + "...");
          adsInfo.mRewardedAd = rewardedAd;
          // The first unit to load wins; units still left in the queue stay there until the next
          // request clears them.
          loadedAdsInfo = adsInfo;
          rewardedAdListener = new RewardedAdListener(adsInfo);
          rewardedAd.setFullScreenContentCallback(rewardedAdListener);
          KiwiAdsManager.unitySendMessage(OnKiwiRewardedAdLoadedEvent, adsInfo.getAdsInfoStr());
          isAdsLoading = false;
      }

      @Override
      public void onAdFailedToLoad(LoadAdError loadAdError) {
          Log.i(TAG, "Admob rewarded ad (" + adsInfo.mAdUnit + ") failed to load with error: " + loadAdError.getMessage());
          // Only the last unit's error message reaches Unity; earlier failures just move on to the
          // next unit.
          if (adsInfoList.isEmpty()) {
              KiwiAdsManager.unitySendMessage(OnKiwiRewardedAdLoadFailedEvent, loadAdError.getMessage());
              isAdsLoading = false;
          } else {
              loadRewardedAds(activity, gdprFlag);
          }
      }
    });
  }

  private void loadAdManagerRewardedAds(final Activity activity, final RewardedVideoAdsInfo adsInfo, final boolean gdprFlag) {
    AdManagerAdRequest adRequest = createAdManagerAdRequestWithParameters(gdprFlag);
    
    Log.i(TAG, "Request ad manager rewarded ads");

    RewardedAd.load(activity, adsInfo.mAdUnit, adRequest, new RewardedAdLoadCallback() {
      @Override
      public void onAdLoaded(RewardedAd rewardedAd) {
          Log.i(TAG, "Ad manager rewarded ad loaded: " + adsInfo.mAdUnit + "...");
          adsInfo.mRewardedAd = rewardedAd;
          loadedAdsInfo = adsInfo;
          rewardedAdListener = new RewardedAdListener(adsInfo);
          rewardedAd.setFullScreenContentCallback(rewardedAdListener);
          KiwiAdsManager.unitySendMessage(OnKiwiRewardedAdLoadedEvent, adsInfo.getAdsInfoStr());
          isAdsLoading = false;
      }

      @Override
      public void onAdFailedToLoad(LoadAdError loadAdError) {
          Log.i(TAG, "Ad manager rewarded ad (" + adsInfo.mAdUnit + ") failed to load with error: " + loadAdError.getMessage());
          // Same fallback rule as the AdMob path: try the next unit, or report this error if none
          // remain.
          if (adsInfoList.isEmpty()) {
              KiwiAdsManager.unitySendMessage(OnKiwiRewardedAdLoadFailedEvent, loadAdError.getMessage());
              isAdsLoading = false;
          } else {
              loadRewardedAds(activity, gdprFlag);
          }
      }
    });
  }

  /**
   * Non-personalized ads ("npa" = "1") are requested when the flag is false; a true flag sends an
   * empty extras bundle.
   */
  private AdManagerAdRequest createAdManagerAdRequestWithParameters(boolean gdprFlag) {
      AdManagerAdRequest.Builder builder = new AdManagerAdRequest.Builder();
      final Bundle extras = new Bundle();
      if (!gdprFlag) {
          extras.putString("npa", "1");
      }
      builder.addNetworkExtrasBundle(AdMobAdapter.class, extras);
      return builder.build();
  }

  private AdRequest createAdmobAdRequestWithParameters(boolean gdprFlag) {
      AdRequest.Builder builder = new AdRequest.Builder();
      final Bundle extras = new Bundle();
      if (!gdprFlag) {
          extras.putString("npa", "1");
      }
      builder.addNetworkExtrasBundle(AdMobAdapter.class, extras);
      return builder.build();
  }

  void showRewardedAds(final Activity activity) {
    RewardedVideoAdsInfo videoAdsInfo = getLoadedAdsInfo();
    if (videoAdsInfo != null && videoAdsInfo.mRewardedAd != null) {
      // The reward listener writes to the current rewardedAdListener, which is the one attached to
      // this ad because both are set together on load.
      videoAdsInfo.mRewardedAd.show(activity, new OnUserEarnedRewardListener() {
        @Override
          public void onUserEarnedReward(RewardItem rewardItem) {
          rewardedAdListener.hasGrantedReward = true;
        }
      });
    } else {
      // An empty string is sent when nothing is loaded, as documented for the display-failed
      // event.
      KiwiAdsManager.unitySendMessage(OnKiwiRewardedAdDisplayFailedEvent, "");
    }
  }
}
