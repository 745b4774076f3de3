// Stand-in for the Google Mobile Ads SDK (an ad service, not rebuilt): the load and show logic that its
// full-screen ads share. A well-formed ad unit id fills and any other fails; callbacks come on the main
// looper; show puts a plain full-screen dialog on the activity (tap = click, close = dismiss).
package com.google.android.gms.ads;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

public abstract class FullScreenAd {
    private static final String TAG = "Ads";
    // An AdMob unit "ca-app-pub-<digits>/<digits>" or an Ad Manager path "/<digits>/<name>[/<name>...]".
    private static final String WELL_FORMED_AD_UNIT = "ca-app-pub-\\d+/\\d+|/\\d+(/[^/\\s]+)+";

    private FullScreenContentCallback mCallback;
    private boolean mShown;

    protected static <AdT extends FullScreenAd> void loadAd(final String adUnitId, AdRequest request,
            final AdLoadCallback<AdT> callback, final AdT ad) {
        Log.i(TAG, "Load ad unit " + adUnitId + " with extras " + request.mNetworkExtras);
        // Fills on the id's format alone, where the real SDK asks its servers.
        final boolean fills = adUnitId != null && adUnitId.matches(WELL_FORMED_AD_UNIT);
        post(new Runnable() {
            @Override
            public void run() {
                if (fills) {
                    callback.onAdLoaded(ad);
                } else {
                    callback.onAdFailedToLoad(new LoadAdError("No ad to show for ad unit '" + adUnitId + "'"));
                }
            }
        });
    }

    public void setFullScreenContentCallback(FullScreenContentCallback callback) {
        mCallback = callback;
    }

    /**
     * Puts the ad on the activity as a full-screen dialog, or fails when it was shown before, in
     * which case it returns null.
     */
    protected Dialog showDialog(Activity activity) {
        final FullScreenContentCallback callback = mCallback;
        if (mShown) {
            post(new Runnable() {
                @Override
                public void run() {
                    callback.onAdFailedToShowFullScreenContent(new AdError("The ad has already been shown."));
                }
            });
            return null;
        }
        mShown = true;

        TextView content = new TextView(activity);
        content.setText("Ad");
        content.setTextSize(48);
        content.setTextColor(Color.WHITE);
        content.setBackgroundColor(Color.rgb(21, 101, 192));
        content.setGravity(Gravity.CENTER);
        content.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                callback.onAdClicked();
            }
        });
        // A dialog on the given activity, whereas real full-screen ads open their own activity.
        Dialog dialog = new Dialog(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        dialog.setContentView(content);
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                callback.onAdDismissedFullScreenContent();
            }
        });
        dialog.show();
        post(new Runnable() {
            @Override
            public void run() {
                callback.onAdShowedFullScreenContent();
            }
        });
        return dialog;
    }

    private static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
