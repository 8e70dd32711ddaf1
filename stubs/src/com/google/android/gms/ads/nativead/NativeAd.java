// Stand-in for com.google.android.gms.ads.nativead.NativeAd (Google Mobile Ads SDK; not served by any
// registry here): a loaded native ad, of which the template shows the headline.
package com.google.android.gms.ads.nativead;

public abstract class NativeAd {

    public abstract String getHeadline();

    /** Releases the ad; it must not be shown afterwards. */
    public abstract void destroy();

    public interface OnNativeAdLoadedListener {
        void onNativeAdLoaded(NativeAd nativeAd);
    }
}
