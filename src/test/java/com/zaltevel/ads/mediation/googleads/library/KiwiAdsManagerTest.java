/*
 * Checks KiwiAdsManager under Robolectric by calling its static entry points as the Unity host
 * would, then reading two logs. UnityPlayer.UnitySendMessage writes each game-object event under
 * the "Unity" tag, and FullScreenAd.loadAd writes each ad request under "Ads". Load answers and
 * show callbacks are posted to the main looper, so every step idles it with runMainLooper before
 * asserting, and the rewarded timer is advanced with idleFor. Waterfalls are JSON arrays built by
 * unit and waterfall. events, eventNames and eventMessages split the Unity log into method and
 * message.
 */
package com.zaltevel.ads.mediation.googleads.library;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.ViewGroup;

import com.unity3d.player.UnityPlayer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

/**
 * Drives KiwiAdsManager as Unity does and reads what reaches the game object through the Unity
 * log. Every test leaves the managers with no load running and nothing loaded.
 */
@RunWith(RobolectricTestRunner.class)
public class KiwiAdsManagerTest {

    /**
     * Name passed to initialize; events() asserts that every Unity log line starts with it
     * followed by a space.
     */
    private static final String GAME = "KiwiAdsReceiver";
    private static final String INTERSTITIAL = "Interstitial";
    private static final String REWARDED = "Rewarded";
    /**
     * The first two ids match the AdMob and Ad Manager patterns in FullScreenAd, so their requests
     * fill. BAD_UNIT matches neither, so its request fails with a LoadAdError.
     */
    private static final String ADMOB_UNIT = "ca-app-pub-1234567890/1111";
    private static final String AD_MANAGER_UNIT = "/1234/kiwi/fullscreen";
    private static final String BAD_UNIT = "no-such-unit";

    @Before
    public void startLibrary() {
        // Each test gets a fresh activity, and initialize runs again with GAME, which also undoes
        // the OtherObject switch made in the first test.
        UnityPlayer.currentActivity = Robolectric.buildActivity(Activity.class).setup().get();
        KiwiAdsManager.initialize(GAME);
        // Idles so that whatever initialize posted has run before the test starts; the init log
        // checked in the first test is expected by then.
        runMainLooper();
    }

    // Job 1
    @Test
    public void initializeStartsTheSdkAndSendsEventsToThatObject() {
        assertTrue(logs("KiwiAds").contains("Init kiwi ads done"));

        // Initializing again with another name redirects events. Showing an interstitial with
        // nothing loaded sends a load-failed event with an empty message, now addressed to
        // OtherObject.
        KiwiAdsManager.initialize("OtherObject");
        KiwiAdsManager.showInterstitial();
        runMainLooper();
        assertEquals(asList("OtherObject OnKiwiInterstitialAdLoadFailedEvent "), logs("Unity"));
    }

    // Jobs 2 and 5
    @Test
    public void loadInterstitialSendsLoadedWithTheRevenueOfTheUnit() throws Exception {
        checkLoadSendsLoadedWithTheRevenueOfTheUnit(INTERSTITIAL);
    }

    @Test
    public void loadRewardedSendsLoadedWithTheRevenueOfTheUnit() throws Exception {
        checkLoadSendsLoadedWithTheRevenueOfTheUnit(REWARDED);
    }

    private void checkLoadSendsLoadedWithTheRevenueOfTheUnit(String kind) throws Exception {
        load(kind, waterfall(unit(8.5, "Admob", ADMOB_UNIT)), false);
        runMainLooper();

        assertEquals(asList("OnKiwi" + kind + "AdLoadedEvent"), eventNames());
        JSONObject info = new JSONObject(eventMessages().get(0));
        // The test expects revenue as ecpm per thousand: 8.5 / 1000 = 0.0085.
        assertEquals(0.0085, info.getDouble("revenue"), 1e-12);
        assertEquals(ADMOB_UNIT, info.getString("aid"));
        // Shows and closes the ad so the next test starts with nothing loaded.
        showAndClose(kind);
    }

    // Jobs 3 and 6
    @Test
    public void interstitialIsReadyWithItsRevenueUntilItIsClosed() {
        checkReadyWithItsRevenueUntilClosed(INTERSTITIAL);
    }

    @Test
    public void rewardedIsReadyWithItsRevenueUntilItIsClosed() {
        checkReadyWithItsRevenueUntilClosed(REWARDED);
    }

    private void checkReadyWithItsRevenueUntilClosed(String kind) {
        // Before any load the manager reports not ready and a revenue of exactly 0.
        assertFalse(isReady(kind));
        assertEquals(0, revenue(kind), 0);

        load(kind, waterfall(unit(2.5, "Admob", ADMOB_UNIT)), true);
        runMainLooper();
        assertTrue(isReady(kind));
        // 2.5 / 1000 = 0.0025, the same per-thousand conversion as in the loaded event.
        assertEquals(0.0025, revenue(kind), 1e-9);

        showAndClose(kind);
        // Closing the shown ad resets both readiness and revenue.
        assertFalse(isReady(kind));
        assertEquals(0, revenue(kind), 0);
    }

    // Job 4
    @Test
    public void showInterstitialSendsDisplayedRevenueClickedAndHidden() {
        String loaded = loadOneAd(INTERSTITIAL);

        // Show puts the full-screen dialog on the activity; runMainLooper then delivers the posted
        // onAdShowedFullScreenContent.
        KiwiAdsManager.showInterstitial();
        runMainLooper();
        tapAd();
        closeAd();

        assertEquals(asList("OnKiwiInterstitialAdDisplayedEvent", "OnKiwiInterstitialAdRevenuePaidEvent",
                "OnKiwiInterstitialAdClickedEvent", "OnKiwiInterstitialAdHiddenEvent"), eventNames());
        // Every event repeats the loaded event's message, so the show events carry the same ad
        // info as the load.
        assertEquals(asList(loaded, loaded, loaded, loaded), eventMessages());
        assertFalse(KiwiAdsManager.isInterstitialReady());
    }

    // Job 7
    @Test
    public void showRewardedSendsItsEventsAndRewardsAfterFiveSeconds() {
        String loaded = loadOneAd(REWARDED);

        KiwiAdsManager.showRewardedVideo();
        runMainLooper();
        tapAd();
        // Reaches the 5000 ms reward delay while the dialog is still showing, so the reward
        // listener fires before closeAd. Plain runMainLooper would not run that delayed task.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        closeAd();

        assertEquals(asList("OnKiwiRewardedAdDisplayedEvent", "OnKiwiRewardedAdVideoStartedEvent",
                "OnKiwiRewardedAdRevenuePaidEvent", "OnKiwiRewardedAdClickedEvent",
                "OnKiwiRewardedAdVideoCompletedEvent", "OnKiwiUserRewardedEvent",
                "OnKiwiRewardedAdHiddenEvent"), eventNames());
        assertEquals(asList(loaded, loaded, loaded, loaded, loaded, loaded, loaded), eventMessages());
        assertFalse(KiwiAdsManager.isRewardedVideoReady());
    }

    @Test
    public void waterfallSkipsOtherNetworksAndFailingUnitsAndStopsAtTheFirstFill() throws Exception {
        for (String kind : asList(INTERSTITIAL, REWARDED)) {
            ShadowLog.clear();
            // Traced: the Unity entry is never requested, and the lowercase admob entry is
            // requested but fails on BAD_UNIT. The lowercase gam entry fills, so the last entry is
            // never requested.
            load(kind, waterfall(unit(9, "Unity", ADMOB_UNIT), unit(8, "admob", BAD_UNIT),
                    unit(7, "gam", AD_MANAGER_UNIT), unit(6, "Admob", ADMOB_UNIT)), false);
            runMainLooper();

            assertEquals(asList("OnKiwi" + kind + "AdLoadedEvent"), eventNames());
            assertEquals(AD_MANAGER_UNIT, new JSONObject(eventMessages().get(0)).getString("aid"));
            // 7 / 1000 = 0.007, taken from the unit that filled.
            assertEquals(0.007, revenue(kind), 1e-9);
            // Two Ads lines mean two requests: the failed admob one and the gam one that filled.
            assertEquals(2, logs("Ads").size());
            showAndClose(kind);
        }
    }

    @Test
    public void whenEveryUnitFailsTheLastUnitsErrorIsSent() {
        for (String kind : asList(INTERSTITIAL, REWARDED)) {
            ShadowLog.clear();
            // Both ids are malformed, so both requests fail. The failure sent is the last unit's,
            // whose LoadAdError message quotes its id.
            load(kind, waterfall(unit(3, "GAM", BAD_UNIT), unit(2, "Admob", "last-unit")), false);
            runMainLooper();

            assertEquals(asList("OnKiwi" + kind + "AdLoadFailedEvent"), eventNames());
            assertTrue(eventMessages().get(0).contains("last-unit"));
            assertFalse(isReady(kind));
        }
    }

    @Test
    public void emptyUnparseableOrNonObjectListFailsWithListIsEmpty() {
        for (String kind : asList(INTERSTITIAL, REWARDED)) {
            // An empty array, text that is not JSON, an array holding a number, and an array whose
            // second element is a string all fail the same way. The last case shows that one bad
            // element rejects the whole list, even after a valid unit.
            for (String list : asList("[]", "not a list", "[1]", waterfall(unit(1, "Admob", ADMOB_UNIT), "\"x\""))) {
                ShadowLog.clear();
                load(kind, list, false);
                runMainLooper();

                // The list is the assertion message, so a failure names its case.
                assertEquals(list, asList("OnKiwi" + kind + "AdLoadFailedEvent Ads info list is empty"), events());
                // No request reaches the SDK for any of these lists.
                assertTrue(logs("Ads").isEmpty());
            }
        }
    }

    @Test
    public void requestDuringALoadIsRefusedAndTheRunningLoadGoesOn() throws Exception {
        for (String kind : asList(INTERSTITIAL, REWARDED)) {
            ShadowLog.clear();
            load(kind, waterfall(unit(3, "Admob", ADMOB_UNIT)), false);
            // Sent before the looper runs, while the first load still waits for its answer; the
            // refusal arrives at once, without idling.
            load(kind, waterfall(unit(5, "GAM", AD_MANAGER_UNIT)), false);
            assertEquals(asList("OnKiwi" + kind + "AdLoadFailedEvent Ads is loading, just return"), events());

            runMainLooper();
            // Index 1 follows the refusal. The loaded event comes from the first request, with
            // revenue 3 / 1000 = 0.003, and the second list is never used.
            assertEquals(ADMOB_UNIT, new JSONObject(eventMessages().get(1)).getString("aid"));
            assertEquals(0.003, revenue(kind), 1e-9);
            showAndClose(kind);
        }
    }

    @Test
    public void gdprFlagFalseAsksForNonPersonalisedAdsOnBothNetworks() {
        for (String kind : asList(INTERSTITIAL, REWARDED)) {
            for (boolean gdprFlag : asList(false, true)) {
                ShadowLog.clear();
                // BAD_UNIT fails, so the GAM unit is requested too, giving one AdMob and one Ad
                // Manager request per case.
                load(kind, waterfall(unit(1, "Admob", BAD_UNIT), unit(1, "GAM", AD_MANAGER_UNIT)), gdprFlag);
                runMainLooper();

                List<String> requests = logs("Ads");
                assertEquals(2, requests.size());
                for (String request : requests) {
                    // Each logged request prints its extras bundles, and npa=1 must appear exactly
                    // when gdprFlag is false.
                    assertEquals(request, !gdprFlag, request.contains("npa=1"));
                }
                showAndClose(kind);
            }
        }
    }

    @Test
    public void showWithNothingLoadedSendsAnEmptyMessage() {
        KiwiAdsManager.showInterstitial();
        KiwiAdsManager.showRewardedVideo();
        runMainLooper();

        // With nothing loaded, the interstitial reports a load failure and the rewarded ad a
        // display failure, both with empty messages, and no dialog appears.
        assertEquals(asList("OnKiwiInterstitialAdLoadFailedEvent ", "OnKiwiRewardedAdDisplayFailedEvent "), events());
        assertTrue(ShadowDialog.getShownDialogs().isEmpty());
    }

    @Test
    public void aFailedShowSendsDisplayFailedAndTheAdIsNoLongerReady() {
        for (String kind : asList(INTERSTITIAL, REWARDED)) {
            loadOneAd(kind);
            // The first show uses the ad and leaves its dialog open.
            show(kind);
            runMainLooper();
            ShadowLog.clear();

            // Showing again gets a display failure rather than the nothing-loaded event, and the
            // ad stops being ready.
            show(kind);
            runMainLooper();
            assertEquals(asList("OnKiwi" + kind + "AdDisplayFailedEvent"), eventNames());
            assertFalse(isReady(kind));
            // The failed show put up no dialog, so this dismisses the first show's dialog.
            closeAd();
        }
    }

    @Test
    public void rewardedClosedBeforeFiveSecondsEarnsNoReward() {
        loadOneAd(REWARDED);
        KiwiAdsManager.showRewardedVideo();
        // idleFor also runs the posted show callbacks; 4 seconds stays short of the 5000 ms reward
        // delay.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        ShadowLog.clear();

        closeAd();
        // Idling past the delay runs the reward task, which finds the dialog no longer showing and
        // grants nothing. VideoCompleted is still sent on close.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(asList("OnKiwiRewardedAdVideoCompletedEvent", "OnKiwiRewardedAdHiddenEvent"), eventNames());
    }

    private static void load(String kind, String waterfall, boolean gdprFlag) {
        if (kind.equals(INTERSTITIAL)) {
            KiwiAdsManager.loadInterstitialGoogleAds(waterfall, gdprFlag);
        } else {
            KiwiAdsManager.loadRewardedVideoGoogleAds(waterfall, gdprFlag);
        }
    }

    /** Loads one AdMob unit and returns the message of its loaded event, clearing the log. */
    private static String loadOneAd(String kind) {
        load(kind, waterfall(unit(4, "Admob", ADMOB_UNIT)), false);
        runMainLooper();
        String loaded = eventMessages().get(0);
        ShadowLog.clear();
        return loaded;
    }

    private static void show(String kind) {
        if (kind.equals(INTERSTITIAL)) {
            KiwiAdsManager.showInterstitial();
        } else {
            KiwiAdsManager.showRewardedVideo();
        }
    }

    private static boolean isReady(String kind) {
        return kind.equals(INTERSTITIAL) ? KiwiAdsManager.isInterstitialReady() : KiwiAdsManager.isRewardedVideoReady();
    }

    private static double revenue(String kind) {
        return kind.equals(INTERSTITIAL) ? KiwiAdsManager.getInterstitialRevenue() : KiwiAdsManager.getRewardedVideoRevenue();
    }

    /**
     * Uses up a loaded ad, resetting readiness and revenue as the readiness tests check.
     */
    private static void showAndClose(String kind) {
        show(kind);
        runMainLooper();
        closeAd();
    }

    private static void tapAd() {
        // The dialog's content frame holds the view given to setContentView as its first child,
        // and clicking it calls onAdClicked.
        ViewGroup content = ShadowDialog.getLatestDialog().findViewById(android.R.id.content);
        content.getChildAt(0).performClick();
        runMainLooper();
    }

    private static void closeAd() {
        // Dismissing fires the dialog's dismiss listener, which calls
        // onAdDismissedFullScreenContent.
        ShadowDialog.getLatestDialog().dismiss();
        runMainLooper();
    }

    private static void runMainLooper() {
        // idle runs only the tasks due now, so delayed work such as the reward timer needs
        // idleFor.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String unit(double ecpm, String network, String aid) {
        // ecpm goes through double-to-string concatenation, so 9 becomes 9.0 in the JSON.
        return "{\"ecpm\": " + ecpm + ", \"network\": \"" + network + "\", \"aid\": \"" + aid + "\"}";
    }

    private static String waterfall(String... units) {
        return "[" + String.join(",", units) + "]";
    }

    private static List<String> logs(String tag) {
        List<String> messages = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            messages.add(item.msg);
        }
        return messages;
    }

    /** Each event that reached the game object, as "method message". */
    private static List<String> events() {
        List<String> events = new ArrayList<>();
        for (String line : logs("Unity")) {
            // Lines addressed to any other object fail this assert, so every test also checks the
            // target name.
            assertTrue(line, line.startsWith(GAME + " "));
            events.add(line.substring(GAME.length() + 1));
        }
        return events;
    }

    private static List<String> eventNames() {
        List<String> names = new ArrayList<>();
        for (String event : events()) {
            // UnitySendMessage puts a space after the method name, so the name ends at the first
            // space even when the message is empty.
            names.add(event.substring(0, event.indexOf(' ')));
        }
        return names;
    }

    private static List<String> eventMessages() {
        List<String> messages = new ArrayList<>();
        for (String event : events()) {
            // Everything after that first space, which is an empty string for events sent with an
            // empty message.
            messages.add(event.substring(event.indexOf(' ') + 1));
        }
        return messages;
    }
}
