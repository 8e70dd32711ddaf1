// Stand-in for com.google.android.gms.ads.AdLoader (Google Mobile Ads SDK; the version with the nativead API
// is not served by any registry here). There is no ad network in this build: a load delivers no ad, so the
// native-ad listener is never called and the caller keeps showing its content without one.
package com.google.android.gms.ads;

import android.content.Context;

import com.google.android.gms.ads.nativead.NativeAd;

public class AdLoader {
    private AdLoader() {
    }

    public void loadAd(AdRequest request) {
        // No ad is ever filled here (no network access); nothing to deliver.
    }

    public static class Builder {
        public Builder(Context context, String adUnitId) {
        }

        public Builder forNativeAd(NativeAd.OnNativeAdLoadedListener listener) {
            return this;
        }

        public AdLoader build() {
            return new AdLoader();
        }
    }
}
