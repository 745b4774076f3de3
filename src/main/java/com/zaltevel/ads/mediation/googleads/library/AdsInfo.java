/*
 * Holds one ad candidate's unit id, network and floor price, and formats the unit id with the
 * floor price divided by 1000 as a small JSON string.
 */
package com.zaltevel.ads.mediation.googleads.library;

import org.json.JSONException;
import org.json.JSONObject;

class AdsInfo {
    String mNetwork;
    double mFloorPrice;
    String mAdUnit;

    AdsInfo(String adUnit, String network, double floorPrice) {
        this.mAdUnit = adUnit;
        this.mNetwork = network;
        this.mFloorPrice = floorPrice;
    }

    String getAdsInfoStr() {
        // For example, a floor price of 2.5 gives a revenue of 0.0025.
        double revenue = mFloorPrice / 1000;
        JSONObject o = new JSONObject();
        try {
            o.put("revenue", revenue);
            o.put("aid", mAdUnit);
        } catch (JSONException e) {
            return "{\"revenue\": " + revenue + ", \"aid\": \"" + mAdUnit + "\"}";
        }
        return o.toString();
    }
}
