// Stand-in for the Google Mobile Ads SDK (an ad service, not rebuilt): only the key of the extras bundle.
package com.google.ads.mediation.admob;

public class AdMobAdapter {
}
