// Stand-in for the Google Mobile Ads SDK (an ad service, not rebuilt): a request carries its extras bundles.
package com.google.android.gms.ads;

import android.os.Bundle;

import java.util.LinkedHashMap;
import java.util.Map;

public class AdRequest {
    final Map<Class<?>, Bundle> mNetworkExtras;

    protected AdRequest(Builder builder) {
        mNetworkExtras = new LinkedHashMap<>(builder.mNetworkExtras);
    }

    public static class Builder {
        private final Map<Class<?>, Bundle> mNetworkExtras = new LinkedHashMap<>();

        public Builder addNetworkExtrasBundle(Class<?> adapterClass, Bundle networkExtras) {
            mNetworkExtras.put(adapterClass, networkExtras);
            return this;
        }

        public AdRequest build() {
            return new AdRequest(this);
        }
    }
}
