/*
 * Static bridge that Unity calls to load, check and show interstitial and rewarded ads, handing
 * each request to the matching manager singleton. Unity's current activity is looked up by
 * reflection on every use, and results go back to the game object named in initialize as
 * UnitySendMessage calls on the UI thread. Readiness and revenue are read from whatever ad info
 * the manager currently holds as loaded.
 */
package com.zaltevel.ads.mediation.googleads.library;

import android.app.Activity;
import android.util.Log;

import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class KiwiAdsManager {

  private static final String TAG = "KiwiAds";

  /**
   * Target of every callback message; it stays null until initialize runs, so call initialize
   * before any load.
   */
  private static String mGameObjectName;

  public static void initialize(String gameObjectName) {
    KiwiAdsManager.mGameObjectName = gameObjectName;

    Activity activity = getActivity();
    // Without a Unity activity the SDK is not initialized, though the game object name is still
    // stored.
    if (activity != null) {
      MobileAds.initialize(activity, new OnInitializationCompleteListener() {
          @Override
          public void onInitializationComplete(InitializationStatus initializationStatus) {
            Log.i(TAG, "Init kiwi ads done");
          }
      });
    }
  }

  public static void loadInterstitialGoogleAds(String adsInfo, boolean gdprFlag) {
    Log.i(TAG, "Kiwi interstitial ads " + adsInfo + " gdpr " + gdprFlag);
    GoogleInterstitialAdsManager.getInstance().requestInterstitialAds(getActivity(), adsInfo, gdprFlag);
  }

  public static boolean isInterstitialReady() {
    return GoogleInterstitialAdsManager.getInstance().getLoadedAdsInfo() != null;
  }

  public static double getInterstitialRevenue() {
    InterstitialAdsInfo interstitialAdsInfo = GoogleInterstitialAdsManager.getInstance().getLoadedAdsInfo();
    if (interstitialAdsInfo != null) {
      // Floor price is read as a per-thousand price: an ecpm of 2.5 yields 0.0025.
      return interstitialAdsInfo.mFloorPrice / 1000f;
    }

    return 0;
  }

  public static void showInterstitial() {
    // With no activity, nothing is shown and no display-failed event is sent.
    if (getActivity() != null) {
      getActivity().runOnUiThread(new Runnable() {
          public void run() {
            GoogleInterstitialAdsManager.getInstance().showInterstitialAds(KiwiAdsManager.getActivity());
          }
      });
    }
  }

  public static void loadRewardedVideoGoogleAds(String adsInfo, boolean gdprFlag) {
    Log.i(TAG, "Kiwi rewarded ads " + adsInfo + " gdpr " + gdprFlag);
    // The rewarded manager rejects this call with a load-failed event while an earlier load is
    // still running.
    GoogleRewardedAdsManager.getInstance().requestRewardedVideoAds(getActivity(), adsInfo, gdprFlag);
  }

  public static boolean isRewardedVideoReady() {
    return GoogleRewardedAdsManager.getInstance().getLoadedAdsInfo() != null;
  }

  public static double getRewardedVideoRevenue() {
    RewardedVideoAdsInfo rewardedVideoAdsInfo = GoogleRewardedAdsManager.getInstance().getLoadedAdsInfo();
    if (rewardedVideoAdsInfo != null) {
      // Same per-thousand conversion as the interstitial revenue.
      return rewardedVideoAdsInfo.mFloorPrice / 1000f;
    }

    return 0;
  }

  public static void showRewardedVideo() {
    if (getActivity() != null) {
      getActivity().runOnUiThread(new Runnable() {
          public void run() {
            GoogleRewardedAdsManager.getInstance().showRewardedAds(KiwiAdsManager.getActivity());
          }
      });
    }
  }
  
  /**
   * Returns null when the UnityPlayer class or its currentActivity field cannot be reached, so
   * callers must handle null.
   */
  private static Activity getActivity() {
    Activity activity = null;
    try {
      Class<?> unityPlayer = Class.forName("com.unity3d.player.UnityPlayer");
      activity = (Activity) unityPlayer.getDeclaredField("currentActivity").get(unityPlayer);
    } catch (ClassNotFoundException | IllegalAccessException | NoSuchFieldException ignored) {
    }

    return activity;
  }

  static void unitySendMessage(final String method, final String message) {
    // Messages are dropped when no activity exists, and reflection failures are swallowed, so a
    // lost message leaves no trace.
    if (getActivity() != null) {
      getActivity().runOnUiThread(new Runnable() {
          public void run() {
            try {
              Class<?> unityPlayer = Class.forName("com.unity3d.player.UnityPlayer");
              Method unitySendMessage = unityPlayer.getMethod("UnitySendMessage", String.class, String.class, String.class);
              unitySendMessage.invoke(unityPlayer, mGameObjectName, method, message);
            } catch (ClassNotFoundException | InvocationTargetException | NoSuchMethodException | IllegalAccessException ignored) {
            }
          }
      });
    }
  }
}
