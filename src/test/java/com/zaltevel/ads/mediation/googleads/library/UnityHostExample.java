/*
 * Runs KiwiAdsManager once through initialize, both loads, the readiness and revenue queries, and
 * both shows, printing every log line so the game object's events can be read on the console. The
 * waterfall and GDPR flag come from system properties, defaulting to a sample list and false.
 */
package com.zaltevel.ads.mediation.googleads.library;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.unity3d.player.UnityPlayer;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

/**
 * Plays the Unity host under Robolectric: calls KiwiAdsManager as a game would and prints what the
 * game object receives. Not a test; run it with
 * mvn -B test -Dtest=UnityHostExample -Dwaterfall='[...]' -Dgdpr=true
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {

    /**
     * The first id matches neither ad unit form, so its request fails.
     */
    private static final String SAMPLE_WATERFALL = "["
            + "{\"ecpm\": 12, \"network\": \"GAM\", \"aid\": \"not-an-ad-unit\"},"
            + "{\"ecpm\": 8.5, \"network\": \"Admob\", \"aid\": \"ca-app-pub-1234567890/1111\"},"
            + "{\"ecpm\": 2, \"network\": \"GAM\", \"aid\": \"/1234/kiwi/fullscreen\"}]";

    @Test
    public void run() {
        // Routes every log line, Unity events and ad requests alike, to the console.
        ShadowLog.stream = System.out;
        UnityPlayer.currentActivity = Robolectric.buildActivity(Activity.class).setup().get();
        String waterfall = System.getProperty("waterfall", SAMPLE_WATERFALL);
        // True only when the property is "true", ignoring case; when the property is absent, this
        // is false.
        boolean gdprFlag = Boolean.getBoolean("gdpr");

        KiwiAdsManager.initialize("KiwiAdsReceiver");
        KiwiAdsManager.loadInterstitialGoogleAds(waterfall, gdprFlag);
        KiwiAdsManager.loadRewardedVideoGoogleAds(waterfall, gdprFlag);
        // Duration.ZERO runs only tasks already due, which covers the posted start-up and load
        // answers.
        runMainLooper(Duration.ZERO);
        System.out.println("isInterstitialReady " + KiwiAdsManager.isInterstitialReady()
                + ", getInterstitialRevenue " + KiwiAdsManager.getInterstitialRevenue());
        System.out.println("isRewardedVideoReady " + KiwiAdsManager.isRewardedVideoReady()
                + ", getRewardedVideoRevenue " + KiwiAdsManager.getRewardedVideoRevenue());

        KiwiAdsManager.showInterstitial();
        runMainLooper(Duration.ofSeconds(1));
        closeAd();
        KiwiAdsManager.showRewardedVideo();
        // Five seconds reach the reward delay, so the reward event prints before the close.
        runMainLooper(Duration.ofSeconds(5));
        closeAd();
    }

    private static void closeAd() {
        // The latest dialog is null when no show in this run put one up.
        if (ShadowDialog.getLatestDialog() != null) {
            ShadowDialog.getLatestDialog().dismiss();
        }
        runMainLooper(Duration.ZERO);
    }

    private static void runMainLooper(Duration time) {
        shadowOf(Looper.getMainLooper()).idleFor(time);
    }
}
